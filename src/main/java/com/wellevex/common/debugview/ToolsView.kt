/*
 * Shows SDK setup status in a debug page, with each ToolsType written into one fixed TextView or
 * CheckBox of the inflated layout. Entries that arrive before initView runs are stored in
 * logBeforeInit and replayed once the layout exists. A later entry of the same type overwrites the
 * earlier text or check state.
 */
package com.wellevex.common.debugview

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.TextView
import com.wellevex.common.R
import com.wellevex.common.baseview.BaseDebugView

class ToolsView : BaseDebugView() {

    /**
     * Keyed by type, so a repeated type keeps only its latest content. LinkedHashMap replays
     * entries in the order each type was first added.
     */
    private val logBeforeInit = LinkedHashMap<ToolsType, String>()

    override fun initView(context: Context) {
        // The flag is set before the replay so the replayed addLog calls write into the views
        // instead of going back into the map, which is cleared right after.
        setInitedView(true)
        setContentView(LayoutInflater.from(context).inflate(R.layout.n_sdk_tools_view, null))
        if (logBeforeInit.isNotEmpty()) {
            logBeforeInit.forEach {
                addLog(it.key, it.value)
            }
            logBeforeInit.clear()
        }
    }

    override fun addLog(type: ToolsType, content: String?) {
        if (!isInitedView()) {
            // Null content is buffered as an empty string, so a replayed entry sets "" rather than
            // null text.
            logBeforeInit.put(type, content ?: "")
            return
        }

        // Views are looked up on every call. A missing view id, or a ToolsType not listed, leaves
        // the view unchanged.
        when (type) {
            ToolsType.INIT -> {
                // INIT, AF_INIT and AI_HELP_PUSH_INIT check their box whatever the content is.
                // AF_INIT and AI_HELP_PUSH_INIT ignore the content entirely.
                contentView?.findViewById<CheckBox>(R.id.init)?.isChecked = true
                contentView?.findViewById<TextView>(R.id.init_msg)?.text = content
            }

            ToolsType.INIT_CONFIG -> {
                contentView?.findViewById<TextView>(R.id.server_init_msg)?.text =
                    content
            }

            ToolsType.ENV -> {
                contentView?.findViewById<TextView>(R.id.env)?.text = content
            }

            ToolsType.ENV_URL -> {
                contentView?.findViewById<TextView>(R.id.env_url)?.text = content
            }

            ToolsType.NORMAL_CONFIG -> {
                contentView?.findViewById<TextView>(R.id.config)?.text = content
            }

            ToolsType.LOGIN_INIT -> {
                // TextUtils.equals handles null, so null or any text other than "true" unchecks
                // the box and shows that text as the message. "true" checks it and clears the
                // message.
                contentView?.findViewById<CheckBox>(R.id.login)?.isChecked =
                    TextUtils.equals(content, "true")
                contentView?.findViewById<TextView>(R.id.login_msg)?.text =
                    if (TextUtils.equals(content, "true")) "" else content
            }

            ToolsType.LOGIN_CONFIG -> {
                contentView?.findViewById<TextView>(R.id.login_config)?.text = content
            }

            ToolsType.GOOGLE_CONFIG -> {
                contentView?.findViewById<TextView>(R.id.google_config)?.text = content
            }

            ToolsType.FB_CONFIG -> {
                contentView?.findViewById<TextView>(R.id.fb_config)?.text = content
            }

            ToolsType.FB_LOGIN -> {
                // Unlike LOGIN_INIT, this only sets the check state and shows no message text.
                contentView?.findViewById<CheckBox>(R.id.fb_login)?.isChecked =
                    TextUtils.equals(content, "true")
            }

            ToolsType.FB_AUTO_LOG_APP_EVENT -> {
                contentView?.findViewById<TextView>(R.id.fb_auto_log_event)?.text = content
            }

            ToolsType.FB_COLLECT_AD_ID -> {
                contentView?.findViewById<TextView>(R.id.fb_collect_ad_id)?.text = content
            }

            ToolsType.AF_CONFIG -> {
                contentView?.findViewById<TextView>(R.id.af_config)?.text = content
            }

            ToolsType.AF_INIT -> {
                contentView?.findViewById<CheckBox>(R.id.af_init)?.isChecked = true
            }

            ToolsType.AF_GET_UID -> {
                contentView?.findViewById<TextView>(R.id.af_get_uid)?.text = content
            }

            ToolsType.AF_SET_CUSTOM_ID -> {
                contentView?.findViewById<TextView>(R.id.af_set_customId)?.text = content
            }

            ToolsType.FIREBASE_CONFIG -> {
                contentView?.findViewById<TextView>(R.id.firebase_config)?.text = content
            }

            ToolsType.FIREBASE_GET_APP_INSTANCE_ID -> {
                contentView?.findViewById<TextView>(R.id.firebase_get_app_instance_id)?.text =
                    content
            }

            ToolsType.FIREBASE_SET_USERID -> {
                contentView?.findViewById<TextView>(R.id.firebase_set_user_id)?.text = content
            }

            ToolsType.AI_HELP_CONFIG -> {
                contentView?.findViewById<TextView>(R.id.ai_help_config)?.text = content
            }

            ToolsType.AI_HELP_PUSH_INIT -> {
                contentView?.findViewById<CheckBox>(R.id.ai_help_push_init)?.isChecked = true
            }

            ToolsType.PUSH_INIT -> {
                contentView?.findViewById<TextView>(R.id.push_init_info)?.text = content
            }

            ToolsType.PUSH_ACCOUNT_ID -> {
                contentView?.findViewById<TextView>(R.id.push_account_id)?.text = content
            }

            ToolsType.PUSH_TAGS -> {
                contentView?.findViewById<TextView>(R.id.push_tags)?.text = content
            }

            ToolsType.LINE_CONFIG -> {
                contentView?.findViewById<TextView>(R.id.line_config)?.text = content
            }

            ToolsType.SNAPCHAT_CONFIG -> {
                contentView?.findViewById<TextView>(R.id.snapchat_config)?.text = content
            }

            else -> {}
        }
    }
}
