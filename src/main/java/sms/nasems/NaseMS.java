package sms.nasems;

import static sms.nasems.NasemsUtils.*;
import static app.model.SessionRegistry.messages;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class NaseMS extends Service {
    public static Timer timer=new Timer();
    public static int checkCount=0;
    public final void init(){
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isUploading =false;
        NasemsUtils.runningService=this;
        init();
    }

    @Override
    public void onDestroy() {
        isUploading =true;
        NasemsUtils.logDebug("NaseMS Service on destroy");

        NasemsUtils.runningService=null;
        NasemsUtils.notificationsEnabled=true;

        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(timer!=null) {
            timer.cancel();
            timer=new Timer();
        }else{
            timer=new Timer();
        }

        timer.schedule( new TimerTask(){
            public void run() {

                runPeriodicCheck();

            }
        }, 1000, 1000);

        return START_STICKY;


    }

    public void runPeriodicCheck(){

        String whyNot="";

        if(NasemsUtils.currentActivity==null) logDebug("CurrentActivity == null");


        if(!active){

            logDebug("nacist nasems");
            loadAppState(getApplicationContext());

        }

        if(!active){
            whyNot="Load failed";
        }else{

            if(!paired) {
                whyNot="Not Paired";
            }else{

                if(appContext==null) appContext=getApplicationContext();


                boolean requestedSave=false;
                if(isDownloading){
                    requestedSave=true;
                    logDebug("RequestSaveData");
                    saveAllData(getAppContext());
                    isDownloading=false;

                }



                if(requestedSave){
                    whyNot="saving";
                }else{
                    if(badTokenSeen) {

                        try {

                            calendarStart = getCzechCalendar();

                            connected = false;
                            flagS = false;

                            messages.clear();
                            badTokenSeen = false;
                            debugLogging = false;
                            alarmSet = false;
                            busy2 = false;
                            isSent = false;


                            requestReload(getApplicationContext());

                        }catch (Exception ex){
                            badTokenSeen = true;

                        }



                    }

                    if(busy2){
                        whyNot="Processing";

                    }else {

                        if(messages.size()>0){

                            // drop queued messages that have no content
                            for(int i=messages.size()-1;i>=0;i--){

                                if(messages.get(i).content==null || messages.get(i).content.isEmpty()){
                                    messages.remove(i);

                                }

                            }

                        }

                        if(isLocked){

                            calendarEnd = getCzechCalendar();
                            calendarEnd.add(Calendar.SECOND, (itemCount+1)*10);

                            isLocked=false;


                        }

                        if(fText==null || fText.isEmpty()) {


                            flagS=false;

                        }

                        Calendar cal = getCzechCalendar();



                        if (flagS || alarmSet  || messages.size()>0 || busy){

                            logDebug("dotaz 1");

                            if(isNetworkAvailable(getApplicationContext())){

                                logDebug("dotaz 2");

                                if(fText==null || fText.isEmpty()){
                                    try{
                                        fetchFcmToken();
                                    }catch (Exception exa){}
                                }

                                if(cal.after(currentCalendar)){
                                    logDebug("dotaz 3");

                                    checkCount++;
                                        currentCalendar = getCzechCalendar();
                                        currentCalendar.add(Calendar.SECOND, 5);

                                        startDataLoad(getApplicationContext());

                                }else{
                                    logDebug("dotaz 4");
                                        Calendar checkCal = getCzechCalendar();
                                        checkCal.add(Calendar.MINUTE, 5);
                                        if(currentCalendar.after(checkCal)){

                                            currentCalendar = getCzechCalendar();

                                        }

                                }

                            }else{
                                logDebug("dotaz 5");

                            }



                        }



                        return;
                    }
                }


            }

        }

        logDebug(whyNot);

    }

    public void onTaskRemoved(Intent rootIntent){
        try {
            PendingIntent service;
            AlarmManager alarmService;
            if (Build.VERSION.SDK_INT >= 23) {
                Intent restartServiceIntent = new Intent(getApplicationContext(), NaseMS.class);
                restartServiceIntent.setPackage(getPackageName());
                service = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
                alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            } else {
                Intent restartServiceIntent2 = new Intent(getApplicationContext(), NaseMS.class);
                restartServiceIntent2.setPackage(getPackageName());
                service = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent2, PendingIntent.FLAG_ONE_SHOT);
                alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            }
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, service);
        } catch (Exception ignored) {
        }
        super.onTaskRemoved(rootIntent);
    }
}
