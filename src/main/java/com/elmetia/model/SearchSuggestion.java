package com.elmetia.model;

/**
 * One search suggestion: its text and a type code.
 */
public class SearchSuggestion {

    public String text;

    public int type;

}
