/*
 * Shows a full-screen, semi-transparent login chooser over KaleAppManager's current activity, with
 * a close button, two login buttons and an agreement checkbox. The view is inflated once per
 * dialog. show() stores the listener and attaches or raises the view on the UI thread. A login
 * button reports its method only when the checkbox is ticked, and then clears the listener so it
 * reports once. A shared-preference flag written on first display hides the one-time info box in
 * later dialogs.
 */
package com.galdemex.kkid

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

class LoginOptionsDialog(activity: Activity) {
    var loginListener: LoginMethodListener? = null
    lateinit var rootView: View
    lateinit var ckBox: CheckBox
    lateinit var hwInfo: View
    init {
        rootView = activity.layoutInflater.inflate(R.layout.login_options, null)
        rootView.setBackgroundColor(Color.BLACK)
        // An alpha of 130 out of 255 leaves the black background partly see-through.
        rootView.background.alpha = 130

        // 状态
        ckBox = rootView.findViewById(R.id.login_options_ck)
        // 华为登录信息提示框
        hwInfo = rootView.findViewById(R.id.login_via_hw_info)
        val preferences = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
        // The flag is set by showView, so only a dialog built before any display shows the info
        // box; it stays until its button is tapped.
        if(preferences.getBoolean("login_via_hw_info_showed", false)){
            hwInfo.visibility = View.GONE
        }else{
            rootView.findViewById<Button>(R.id.login_via_hw_info_btn)
                .setOnClickListener(this@LoginOptionsDialog::hideHwInfo)
        }

        // 关闭按钮
        var closeBtn = rootView.findViewById<ImageButton>(R.id.login_option_quit)
        closeBtn.setOnClickListener(this::onQuitClick)

        // 华为登录按钮
        var huaweiLoginBtn = rootView.findViewById<ImageButton>(R.id.login_via_huawei_btn)
        huaweiLoginBtn.setOnClickListener(this::onHuaweiClick)

        // 隐私声明提示
        val hint = rootView.findViewById<TextView>(R.id.login_option_hint)
        hint.movementMethod = LinkMovementMethod.getInstance()
        var defaultBtn = rootView.findViewById<ImageButton>(R.id.login_by_phone_btn)
        defaultBtn.setOnClickListener(this::onDefaultClick)
    }

    fun show(listener: LoginMethodListener) {
        loginListener = listener
        // Requires KaleAppManager to hold an activity; view changes are posted to its UI thread.
        val activity = KaleAppManager.getInstance().activity!!
        activity.runOnUiThread{ showView(activity, this@LoginOptionsDialog) }
    }
    private fun onQuitClick(view: View){
        dismiss()
    }
    fun dismiss(){
        (rootView.parent as ViewGroup).removeView(rootView)
        this.loginListener = null
    }

    private fun onHuaweiClick(view: View) {
        // Tapping a login button without ticking the checkbox only shows a toast asking the user
        // to accept the policies.
        if (!ckBox.isChecked()) {
            Toast.makeText(KaleAppManager.getInstance().activity, "您必须同意隐私政策、用户协议和儿童隐私保护声明", Toast.LENGTH_SHORT).show()
        } else {
            if (loginListener != null) {
                loginListener!!.onLoginMethodSelected(LoginMethod.HUAWEI)
                // Clearing the listener makes later taps do nothing; the overlay itself stays
                // until dismiss.
                this.loginListener = null
            }
        }
    }

    private fun onDefaultClick(view: View) {
        if (!ckBox.isChecked()) {
            Toast.makeText(KaleAppManager.getInstance().activity, "您必须同意隐私政策、用户协议和儿童隐私保护声明", Toast.LENGTH_SHORT).show()
        } else {
            if (loginListener != null) {
                loginListener!!.onLoginMethodSelected(LoginMethod.DEFAULT)
                this.loginListener = null
            }
        }
    }


    companion object {

        private fun showView(activity: Activity, dialog: LoginOptionsDialog) {
            val preferences = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
            // commit writes synchronously, so the flag is stored before the view appears.
            preferences.edit().putBoolean("login_via_hw_info_showed", true).commit()
            // If already attached, the view is only raised, and the checkbox keeps its current
            // state.
            if (dialog.rootView.getParent() != null) {
                dialog.rootView.getParent().bringChildToFront(dialog.rootView)
                return
            }
            activity.addContentView(dialog.rootView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Each fresh attach starts with the agreement unticked.
            dialog.ckBox.setChecked(false)
        }

    }

    private fun hideHwInfo(view: View) {
        // Hides the box for this view only; the preference flag was already set by showView.
        hwInfo.visibility = View.GONE
    }
}
