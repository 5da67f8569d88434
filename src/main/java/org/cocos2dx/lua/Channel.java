/*
 * Routes Lua-side payment and exit requests to the billing SDK's GameInterface, posting SDK calls
 * to the UI thread and Lua callbacks to the GL thread. onCreate must run first, because it sets
 * the activity that every other method uses. pay turns a payment type into a pay code, and
 * channelPay runs the billing flow and reports the result to the Lua function whose handle is
 * paymentId. The lifecycle hooks and moreGame do nothing, and getMixType returns an empty string.
 */
package org.cocos2dx.lua;

import cn.cmgame.billing.api.GameInterface;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Channel {
	static AppActivity appActivity = null;
	public static void onCreate(){
		appActivity = AppActivity.getInstance();
		
		appActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				GameInterface.initializeApp(appActivity);
			}			
		});
	}
	
	/**
	 * channel is fixed to "migu", so only the second branch runs. Example: paymentType 7 gives
	 * "%03d" → "007".
	 */
	public static void pay(int paymentType, final int paymentId){
		String paycode = "";
		String channel = "migu";
		if("mm".equals(channel)){
			paycode = "300009326191" + String.format("%02d", paymentType);
		}else if("migu".equals(channel)){
			paycode = String.format("%03d", paymentType);
		}
		else if("ct".equals(channel)){
			paycode = String.format("TOOL%d", paymentType);
		}
		else if("unicom".equals(channel)){
			paycode = String.format("%03d", paymentType);
		}
		channelPay(paycode, paymentId);
	}
	
	/**
	 * Result codes 1, 2 and 3 are reported to Lua as "success" and every other code as "default".
	 * After each call the handle is released, so the same paymentId can't be used for a later
	 * callback.
	 */
	public static void channelPay(final String paycode, final int paymentId){
		appActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback(){					
					@Override
					public void onResult(int resultCode, String billingIndex, Object obj) {
						switch (resultCode) {
						case 1:
						case 2:
						case 3:
							{
								// Lua callbacks go through runOnGLThread because the Lua bridge is
								// called on the GL thread, not the UI thread where this SDK
								// callback arrives.
								appActivity.runOnGLThread(new Runnable() {
									@Override
	                                public void run() {          	
										Cocos2dxLuaJavaBridge.callLuaFunctionWithString(paymentId, "success");
	                                	Cocos2dxLuaJavaBridge.releaseLuaFunction(paymentId);
	                                }
	                            });
								
								appActivity.runOnGLThread(new Runnable() {
									@Override
	                                public void run() {          	
	                                	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(paymentId, "success");
	                                	Cocos2dxLuaJavaBridge.releaseLuaFunction(paymentId);
	                                }
	                            });
                            	
							}
							break;
						default:
							{
								appActivity.runOnGLThread(new Runnable() {
									@Override
	                                public void run() {          	
	                                	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(paymentId, "default");
	                                	Cocos2dxLuaJavaBridge.releaseLuaFunction(paymentId);
	                                }
	                            });
							}
							break;
						}
					}
				};

				GameInterface.doBilling(appActivity, true, true, paycode,null, payCallback);
			}
		});
    }

	/**
	 * The SDK asks the user to confirm exiting. Confirming finishes the activity, and cancelling
	 * leaves it running.
	 */
	public static void exit(){
		appActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				GameInterface.exit(appActivity, new GameInterface.GameExitCallback() {
					public void onConfirmExit() {
						appActivity.finish();
					}
	
					public void onCancelExit() {
					}
				});
			}
		});
		
	}

	public static void moreGame(){
	}
	
	public static void onStart() {
	}

	public static void onResume(){
	}

	public static void onStop(){
	}

	public static void onPause(){
	}

	public static void onDestory(){
	}  

	public static String getMixType(){
		return "";
	}
	
}
