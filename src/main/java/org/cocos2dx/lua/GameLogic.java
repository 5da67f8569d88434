/*
 * Reacts to UI screens reported by name: opening LoginUI arms a one-shot flag, runs an update
 * check and preloads the "affiche" screen, which the next SelectLevelUI opening then shows.
 */
package org.cocos2dx.lua;

public class GameLogic {
	
	static private boolean firstEnterSelectLevelUIFlag = false;
	
	public static void uiOpen(String uiName){
		if(uiName.equals("LoginUI")){
			firstEnterSelectLevelUIFlag = true;
			LeBianUpdate.update();
			KT.preloadInsertScreen("affiche");
		}
		else if(uiName.equals("SelectLevelUI")){
			if(firstEnterSelectLevelUIFlag == true){
				firstEnterSelectLevelUIFlag = false;
				KT.insertScreen("affiche");
			}
		}
	}
}
