package sms.nasems;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import androidx.core.app.NotificationCompat;

import app.model.SessionRegistry;

public class Odesilani extends Service {
    public Odesilani() {
    }
    public static Timer timer=new Timer();

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        NasemsUtils.dialogShown=false;

        NasemsUtils.logDebug("service intent destroyed odesilani");

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        NasemsUtils.dialogShown=true;

        if(timer!=null) {
            timer.cancel();
            timer=new Timer();
        }else{
            timer=new Timer();
        }



            NasemsUtils.logDebug("handle intent odesilani");
            try {

                NasemsUtils.logDebug("try");


                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        NasemsUtils.logDebug("run");

                        try {


                            if(SessionRegistry.messageCount()>0){


                                NotificationManager notification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                                String channelId = "";
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    channelId = createChannel(notification);
                                }


                                Notification foregroundNotification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                                        .setOngoing(true)
                                        .setSmallIcon(R.drawable.tucnakicon)
                                        .setCategory("service")
                                        .setContentTitle("Odesílání")
                                        .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext().getApplicationContext(), Splash.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT))
                                        .setContentText("Váš požadavek se odesílá")
                                        .build();

                                NasemsUtils.logDebug("start foreground");

                                if (Build.VERSION.SDK_INT >= 29) {

                                    startForeground(14599, foregroundNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);

                                } else {

                                    startForeground(14599, foregroundNotification);

                                }

                                NasemsUtils.logDebug("start foreground done");


                            }else{

                                NasemsUtils.dialogShown=false;

                            }

                        }catch (Exception a){
                            NasemsUtils.dialogShown=false;
                        }

                        if(!NasemsUtils.dialogShown) {


                            stopForeground(true);
                            getTimer().cancel();
                            setTimer(null);

                        }


                    }
                }, 0, 1000);


            } catch (Exception e) {

                NasemsUtils.logDebug(e.toString());
            }


        return START_STICKY;


    }

    public final String createChannel(NotificationManager notificationManager){
        String channelId = "a13x4e3dg";
        String channelName = "Odesílání";
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    public static Timer getTimer() {
        return timer;
    }

    public static Timer setTimer(Timer timer) {
        Odesilani.timer = timer;
        return timer;
    }
}
