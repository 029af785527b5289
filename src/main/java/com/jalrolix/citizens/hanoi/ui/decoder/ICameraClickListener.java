/*
 * Callback contract with one argument-free, void method, onClickCam.
 */
package com.jalrolix.citizens.hanoi.ui.decoder;

public interface ICameraClickListener {
    void onClickCam();
}
