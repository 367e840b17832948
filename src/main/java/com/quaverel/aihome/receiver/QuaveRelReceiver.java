/*
 * Registers as a BroadcastReceiver whose onReceive only logs the context. It also carries
 * push-callback methods shaped like MyReceiver's. Those for custom messages, notification opening
 * and arrival, multi-action clicks, and in-app message arrival and clicks pass their arguments to
 * the ActionHelper singleton. The rest are empty or return fixed values. None of these extra
 * methods override BroadcastReceiver, so they run only when something calls them directly.
 * onReceive is final, so a subclass cannot change what a delivered broadcast does.
 */
package com.quaverel.aihome.receiver;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.local.ActionHelper;

public class QuaveRelReceiver extends BroadcastReceiver {

    public QuaveRelReceiver() {
        super();
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Logs the receiving context under a fixed tag and ignores the intent entirely.
        Log.i("Message:=============", context.toString());
    }

    public void onPullInAppResult(Context context, JPushMessage result) {

    }

    public void onMessage(Context context, CustomMessage customMessage) {
        ActionHelper.getInstance().onMessage(context, customMessage);
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        ActionHelper.getInstance().onNotifyMessageOpened(context, message);
    }

    public void onNotifyMessageUnShow(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        ActionHelper.getInstance().onNotifyMessageArrived(context, message);
    }

    public void onMultiActionClicked(Context context, Intent intent) {
        ActionHelper.getInstance().onMultiAction(context, intent);
    }

    public void onCommandResult(Context context, CmdMessage jPushMessage) {
    }

    public void onInAppMessageArrived(Context context, NotificationMessage message) {
        ActionHelper.getInstance().onInAppMessageArrived(context, message);
    }

    public void onInAppMessageUnShow(Context context, NotificationMessage message) {
    }

    public void onInAppMessageClick(Context context, NotificationMessage message) {
        ActionHelper.getInstance().onInAppMessageClick(context, message);
    }
    public void onInAppMessageDismiss(Context context, NotificationMessage message) {
    }

    /**
     * Returns true for every in-app message without looking at it.
     */
    public boolean isNeedShowInAppMessage(Context context, NotificationMessage message, String serverMessageId) {
        return true;
    }

    /**
     * Returns true for every message without looking at it.
     */
    public boolean onSspNotificationWillShow(Context context, NotificationMessage message, String serverMessageId) {
        return true;
    }

    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {

    }

    public void onConnected(Context context, boolean isConnected) {
    }

    /**
     * Returns true for every notification without looking at it.
     */
    public boolean isNeedShowNotification(Context context, NotificationMessage message, String serverMessageId) {
        return true;
    }

    /**
     * Supplies no Notification object for any message.
     */
    public Notification getNotification(Context context, NotificationMessage message) {
        return null;
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onRegister(Context context, String s) {
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

}
