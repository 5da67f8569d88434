/*
 * Lets the dispatcher ask a request's parser, in order, whether the answer succeeded and then for
 * the success or failure model.
 */
package com.lanvotec.net;

/**
 * Turns the parsed body of an answer into the listener's result or error. rawData is what the
 * request's MIME data parser made of the body, or null when no answer came.
 */
public interface KTNetModelParser {
    boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object rawData);

    Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object rawData);

    /**
     * Called when checkSuccess returns false, and also when checkSuccess or parseSuccessModel
     * threw, with rawData null in that case.
     */
    Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object rawData);
}
