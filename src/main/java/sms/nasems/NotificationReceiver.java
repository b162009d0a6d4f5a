package sms.nasems;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationReceiver extends BroadcastReceiver {
    public NotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        NasemsUtils.logDebug("notification receiver on receive");

        Bundle extras=intent.getExtras();

        if(extras==null) return;
        NasemsUtils.logDebug("extras");


        NasemsUtils.onNotificationClicked(extras.getString("Skolka"),extras.getString("ID"),extras.getString("Modul"),extras.getString("Dite"));

    }
}
