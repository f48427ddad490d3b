/*
 * Callback with one no-argument method, onCloseDlg.
 */
package com.mellero.android.privacy;

public interface ICloseDlgListener
{
    void onCloseDlg();
}
