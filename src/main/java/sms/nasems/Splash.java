package sms.nasems;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import androidx.appcompat.app.AppCompatActivity;

public class Splash extends AppCompatActivity {

    public String skolka=null;
    public String child=null;
    public String recordId=null;
    public String module=null;

    public boolean handled=false;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        NasemsUtils.applyDarkTheme(this);


        NasemsUtils.logDebug("SPLASH ON CREATE");

        NasemsUtils.notificationsEnabled=true;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);


        NasemsUtils.currentActivity=this;

        try {

            ProviderInstaller.installIfNeeded(getApplicationContext());

            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException e) {

        }


        try{
            skolka=this.getIntent().getStringExtra("skolka");

        }catch (Exception ex){

        }

        try{
            recordId=this.getIntent().getStringExtra("id");

        }catch (Exception ex){

        }



        try{
            module=this.getIntent().getStringExtra("modul");

        }catch (Exception ex){

        }

        try{
            child=this.getIntent().getStringExtra("dite");

        }catch (Exception ex){

        }



    }

    @Override
    public void onDestroy() {
        NasemsUtils.logDebug("on destroy splash");
        NasemsUtils.startUpload(0);

        NasemsUtils.isMenuOpen=false;


        super.onDestroy();



    }

    @Override
    public void onPause() {
        super.onPause();


        NasemsUtils.startUpload(0);

        NasemsUtils.logDebug("on pause splash");



    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(handled) return;



        handled = true;

        if(!NasemsUtils.forceReset && (NasemsUtils.fileExists(this, "data.dat") || NasemsUtils.fileExists(this, "data2.dat"))) NasemsUtils.reloadState();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        NasemsUtils.counter=displayMetrics.widthPixels;
        NasemsUtils.errorCount=displayMetrics.heightPixels;

        NasemsUtils.retryCount=this.findViewById(R.id.background).getHeight();
        NasemsUtils.pendingCount=this.findViewById(R.id.background).getWidth();


        if(module!=null || skolka!=null || recordId!=null || child!=null){

            NasemsUtils.onNotificationClicked(skolka,recordId,module,child);


        }else{

            if (NasemsUtils.keyPair == null || NasemsUtils.isBlank(NasemsUtils.accountName) || !NasemsUtils.paired) {
                NasemsUtils.clearViews();

                Intent myIntent = new Intent(NasemsUtils.currentActivity, MainActivity.class);
                NasemsUtils.currentActivity.startActivity(myIntent);
                NasemsUtils.currentActivity.finish();


            } else {
                NasemsUtils.busy = true;

                NasemsUtils.switchToPage(menu.class);

            }

        }







    }

}
