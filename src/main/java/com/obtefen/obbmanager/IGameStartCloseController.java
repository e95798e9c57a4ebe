/*
 * Lets the caller either start the game or close the app.
 */
package com.obtefen.obbmanager;

public interface IGameStartCloseController {
    void startGame();
    void closeApp();
}
