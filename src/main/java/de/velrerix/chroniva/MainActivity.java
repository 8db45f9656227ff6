/*
 * Shows either a login form or a shift dashboard, depending on whether SecretStore holds a token.
 * Its own server calls (login, logout, clock, status, details, leave requests) run on one
 * background executor, and their results come back to the UI thread through a Handler. After login
 * the token is saved, then refresh fetches status, which feeds showStatus and then loadDetails for
 * the selected tab. Shift fields are set only from server responses, and a one-second ticker
 * extrapolates the running clock between them. A busy flag blocks overlapping login, logout and
 * clock requests, and a 401 passed to showError ends the session locally.
 */
package de.velrerix.chroniva;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;

import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View changes happen on the UI thread; code running on io reaches the views only through
 * main.post.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * io has a single thread, so requests run one at a time in the order they were submitted; a
     * status refresh queued behind a clock booking therefore reads the state after that booking.
     */
    private SecretStore store; private ApiClient api; private final ExecutorService io=Executors.newSingleThreadExecutor(); private final Handler main=new Handler(Looper.getMainLooper());
    private View loginPanel,dash; private TextView message,name,status,time,today,week,detailTitle,detailText; private EditText person,pin; private MaterialButton login,logout,start,pause,stop,requestLeave,historyTab,leaveTab;
    /**
     * state holds the server's shift state ("idle", "running" or "paused"); baseSeconds is the
     * worked time reported at the elapsedRealtime millisecond value stored in tick; tab selects
     * which detail list loadDetails fetches.
     */
    private String state="idle"; private int baseSeconds=0; private long tick=0; private boolean busy=false; private String tab="history";
    /**
     * Registered as a field initializer because the launcher must exist before the activity
     * starts; the result is ignored, so a denial only leaves notifications off.
     */
    private final ActivityResultLauncher<String> notificationPermission=registerForActivityResult(new ActivityResultContracts.RequestPermission(),granted->{});
    /**
     * From SDK 35 the system-bar insets are applied as padding on the content view so the UI stays
     * clear of the status and navigation bars.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);setContentView(R.layout.activity_main);if(Build.VERSION.SDK_INT>=35)ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content),(v,w)->{Insets i=w.getInsets(WindowInsetsCompat.Type.systemBars());v.setPadding(i.left,i.top,i.right,i.bottom);return w;});
        store=new SecretStore(this);api=new ApiClient(this);
        loginPanel=findViewById(R.id.loginPanel);dash=findViewById(R.id.dashboardPanel);message=findViewById(R.id.topMessage);name=findViewById(R.id.employeeName);status=findViewById(R.id.shiftStatus);time=findViewById(R.id.shiftTime);today=findViewById(R.id.statToday);week=findViewById(R.id.statWeek);detailTitle=findViewById(R.id.detailTitle);detailText=findViewById(R.id.detailText);person=findViewById(R.id.inputPerson);pin=findViewById(R.id.inputPin);login=findViewById(R.id.btnLogin);logout=findViewById(R.id.btnLogout);start=findViewById(R.id.btnStart);pause=findViewById(R.id.btnPause);stop=findViewById(R.id.btnStop);requestLeave=findViewById(R.id.btnLeaveRequest);requestLeave.setOnClickListener(v->showLeaveDialog());historyTab=findViewById(R.id.btnHistory);leaveTab=findViewById(R.id.btnLeave);
        // The pause button toggles: it sends "resume" while state is "paused" and "pause"
        // otherwise; the server response then flips the state and the button label.
        login.setOnClickListener(v->login());logout.setOnClickListener(v->logout());start.setOnClickListener(v->clock("start"));pause.setOnClickListener(v->clock("paused".equals(state)?"resume":"pause"));stop.setOnClickListener(v->clock("stop"));findViewById(R.id.btnRefresh).setOnClickListener(v->refresh());findViewById(R.id.btnUpdate).setOnClickListener(v->AppUpdateManager.check(this,true));historyTab.setOnClickListener(v->{tab="history";loadDetails();});leaveTab.setOnClickListener(v->{tab="leave";loadDetails();});
        // Creating the channel with the same id on every launch is harmless. The permission is
        // requested only on SDK 33+, where POST_NOTIFICATIONS exists. showPage runs before any
        // refresh so the visible panel already matches the stored token.
        NotificationChannel ch=new NotificationChannel("chroniva_updates","Chroniva Mitteilungen",NotificationManager.IMPORTANCE_DEFAULT);getSystemService(NotificationManager.class).createNotificationChannel(ch);if(Build.VERSION.SDK_INT>=33&&ContextCompat.checkSelfPermission(this,Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);showPage(); UpdateCheckWorker.schedule(this);
        if(store.token()!=null){refresh();PushRegistration.refresh(this);}
        // The extra is removed so the same retained intent does not trigger the check again, for
        // example after the activity is recreated. A launch with the extra calls check with true
        // after 550 ms; a normal launch calls it with false after 1300 ms.
        if(getIntent()!=null&&getIntent().getBooleanExtra("chroniva_show_update",false)){getIntent().removeExtra("chroniva_show_update");main.postDelayed(()->AppUpdateManager.check(this,true),550);}else main.postDelayed(()->AppUpdateManager.check(this,false),1300); ClockWidgetProvider.render(this,null);}
    /**
     * onResume removes the ticker before posting it so two tickers never run at once, and onPause
     * stops it. setIntent in onNewIntent makes later getIntent calls see the new intent. refresh
     * and loadDetails check isShutdown so they do not submit work after onDestroy.
     */
    @Override protected void onResume(){super.onResume();main.removeCallbacks(ticker);main.post(ticker);if(store!=null&&store.token()!=null)refresh();AppUpdateManager.resumeInstallIfAllowed(this);}@Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);if(intent!=null&&intent.getBooleanExtra("chroniva_show_update",false)){intent.removeExtra("chroniva_show_update");AppUpdateManager.check(this,true);}}@Override protected void onPause(){main.removeCallbacks(ticker);super.onPause();}@Override protected void onDestroy(){io.shutdown();super.onDestroy();}
    /**
     * Reposts itself every 1000 ms until onPause or onResume removes it.
     */
    private final Runnable ticker=new Runnable(){public void run(){updateClock();main.postDelayed(this,1000);}};
    private void showPage(){boolean logged=store.token()!=null;loginPanel.setVisibility(logged?View.GONE:View.VISIBLE);dash.setVisibility(logged?View.VISIBLE:View.GONE);logout.setVisibility(logged?View.VISIBLE:View.GONE);message.setText(logged?"Zeiterfassung · Live mit Chroniva synchronisiert":"Dein Arbeitsalltag, einfach organisiert.");updateButtons();updateTabButtons();}
    /**
     * A 401 clears the token and the shift snapshot, switches to the login page and blanks the
     * widget. Any other error shows its message, or a fallback text when the message is null.
     */
    private void inform(String text){message.setText(text);}private void showError(Exception e){if(e instanceof ApiClient.ApiError&&((ApiClient.ApiError)e).code==401){store.clearToken();store.clearShiftSnapshot();showPage();ClockWidgetProvider.render(this,null);inform("Sitzung abgelaufen. Bitte neu anmelden.");}else inform(e.getMessage()!=null?e.getMessage():"Verbindung fehlgeschlagen.");}
    /**
     * Through updateButtons this also enables or disables the clock buttons, not just login and
     * logout.
     */
    private void setBusy(boolean value){busy=value;login.setEnabled(!value);logout.setEnabled(!value);updateButtons();}
    /**
     * The personnel number is trimmed but the PIN is not. The finally block posts setBusy(false)
     * after the success or error post, so the handler runs it last.
     */
    private void login(){if(busy)return;String p=person.getText().toString().trim(),pw=pin.getText().toString();if(p.isEmpty()||pw.isEmpty()){inform("Bitte Personalnummer und PIN eingeben.");return;}setBusy(true);inform("Anmeldung wird geprüft …");io.execute(()->{try{JSONObject r=api.login(p,pw);store.saveToken(r.getString("token"));main.post(()->{pin.setText("");showPage();inform("Angemeldet. Du bleibst auch nach einem App-Neustart eingeloggt.");PushRegistration.refresh(this);refresh();ClockWidgetProvider.refreshAll(this);});}catch(Exception e){main.post(()->showError(e));}finally{main.post(()->setBusy(false));}});}
    /**
     * A failed server logout is ignored, so the token and snapshot are always cleared locally.
     * state is reset to "idle" so the start button shows if the user logs in again.
     */
    private void logout(){if(busy)return;setBusy(true);io.execute(()->{try{api.logout();}catch(Exception ignored){}store.clearToken();store.clearShiftSnapshot();main.post(()->{state="idle";setBusy(false);showPage();inform("Abgemeldet.");ClockWidgetProvider.render(this,null);});});}
    /**
     * A new random UUID is made for each tap and sent with the action, so two taps never share a
     * key. On failure, if the session survived, refresh reloads the real state from the server.
     */
    private void clock(String action){if(busy||store.token()==null)return;setBusy(true);inform("Buchung wird gespeichert …");String key=UUID.randomUUID().toString();io.execute(()->{try{JSONObject r=api.clock(action,key);main.post(()->{showStatus(r);inform(r.optString("message","Buchung gespeichert."));loadDetails();});}catch(Exception e){main.post(()->{showError(e);if(store.token()!=null)refresh();});}finally{main.post(()->setBusy(false));}});}
    /**
     * Unlike clock, this does not check or set busy; the single executor still orders it after any
     * pending request.
     */
    private void refresh(){if(store.token()==null||io.isShutdown())return;io.execute(()->{try{JSONObject r=api.status();main.post(()->{showStatus(r);loadDetails();});}catch(Exception e){main.post(()->showError(e));}});}
    /**
     * Shift fields and the snapshot change only when the response has a "shift" object. tick is
     * reset to now so the ticker counts from the server's worked_seconds. hours uses German
     * formatting, for example 7.5 gives "7,50 h".
     */
    private String hours(double v){return String.format(Locale.GERMANY,"%.2f h",v);}private void showStatus(JSONObject r){JSONObject e=r.optJSONObject("employee");if(e!=null)name.setText(e.optString("name","Meine Arbeitszeit"));JSONObject s=r.optJSONObject("shift");if(s!=null){state=s.optString("state","idle");baseSeconds=s.optInt("worked_seconds",0);tick=SystemClock.elapsedRealtime();store.saveShiftSnapshot(r);}JSONObject st=r.optJSONObject("stats");if(st!=null){today.setText(hours(st.optDouble("today_hours",0)));week.setText(hours(st.optDouble("week_hours",0)));}updateButtons();updateClock();ClockWidgetProvider.render(this,null);}
    /**
     * Returns early if the views are not bound yet. Idle shows only start; running or paused shows
     * pause and stop instead. The pause button is teal with "Fortsetzen" while paused and amber
     * with "Pause" otherwise.
     */
    private void updateButtons(){if(start==null)return;boolean idle="idle".equals(state);start.setVisibility(idle?View.VISIBLE:View.GONE);pause.setVisibility(idle?View.GONE:View.VISIBLE);stop.setVisibility(idle?View.GONE:View.VISIBLE);start.setEnabled(!busy);pause.setEnabled(!busy);stop.setEnabled(!busy);boolean paused="paused".equals(state);pause.setText(paused?"▶  Fortsetzen":"Ⅱ  Pause");pause.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,paused?R.color.teal:R.color.amber)));pause.setTextColor(ContextCompat.getColor(this,R.color.white));}
    /**
     * Only "running" adds the time since tick; "paused" freezes baseSeconds and "idle" shows zero.
     * Example: baseSeconds 3600 with tick 90 s ago while running gives 3690, shown as "01:01:30".
     * Math.max keeps a negative value from printing as a negative time.
     */
    private void updateClock(){if(time==null)return;int sec=baseSeconds;if("running".equals(state)&&tick>0)sec+=(int)((SystemClock.elapsedRealtime()-tick)/1000);if("idle".equals(state))sec=0;time.setText(String.format(Locale.GERMANY,"%02d:%02d:%02d",Math.max(0,sec)/3600,(Math.max(0,sec)%3600)/60,Math.max(0,sec)%60));if("running".equals(state)){status.setText("●  Arbeitszeit läuft");status.setBackgroundResource(R.drawable.bg_status_running);status.setTextColor(ContextCompat.getColor(this,R.color.teal));}else if("paused".equals(state)){status.setText("Ⅱ  Pause läuft");status.setBackgroundResource(R.drawable.bg_status_paused);status.setTextColor(ContextCompat.getColor(this,R.color.amber));}else{status.setText("○  Bereit zum Einstempeln");status.setBackgroundResource(R.drawable.bg_status_idle);status.setTextColor(ContextCompat.getColor(this,R.color.brand_dark));}}

/**
 * loadDetails copies tab into requested and applies the result only if tab still matches, so a
 * slow answer for the tab the user left cannot overwrite the newer one. In historyText, an empty
 * or literal "null" end time shows "offen" and a null hours field shows "Läuft". Pause seconds are
 * integer-divided, so 150 s shows "2 Min.". In the leave dialog, values matches labels by index
 * for the spinner position, and dates is an array so the picker lambdas can write to it. Missing
 * dates only show a message and close the dialog.
 */
private void updateTabButtons(){if(historyTab==null||leaveTab==null)return;boolean h="history".equals(tab);int orange=ContextCompat.getColor(this,R.color.brand),light=ContextCompat.getColor(this,R.color.tab_unselected),white=ContextCompat.getColor(this,R.color.white),dark=ContextCompat.getColor(this,R.color.ink);historyTab.setBackgroundTintList(ColorStateList.valueOf(h?orange:light));historyTab.setTextColor(h?white:dark);leaveTab.setBackgroundTintList(ColorStateList.valueOf(h?light:orange));leaveTab.setTextColor(h?dark:white);}private void loadDetails(){if(store.token()==null||io.isShutdown())return;String requested=tab;detailTitle.setText("leave".equals(requested)?"Urlaubskonto & Anträge":"Letzte Buchungen");updateTabButtons();requestLeave.setVisibility("leave".equals(requested)?View.VISIBLE:View.GONE);io.execute(()->{try{JSONObject r="leave".equals(requested)?api.leave():api.history();String text="leave".equals(requested)?leaveText(r):historyText(r);main.post(()->{if(requested.equals(tab))detailText.setText(text);});}catch(Exception e){main.post(()->{if(requested.equals(tab))detailText.setText("Daten konnten nicht geladen werden.");});}});}private String historyText(JSONObject r){JSONArray a=r.optJSONArray("entries");if(a==null||a.length()==0)return"Noch keine Zeitbuchungen vorhanden.";StringBuilder sb=new StringBuilder();for(int i=0;i<a.length();i++){JSONObject e=a.optJSONObject(i);if(e==null)continue;String start=e.optString("started_at",""),end=e.optString("ended_at","");sb.append("◷  ").append(formatDate(start)).append(" · ").append(formatTime(start)).append(" – ").append(end.isEmpty()||"null".equals(end)?"offen":formatTime(end)).append("\n     ").append(e.isNull("hours")?"Läuft":hours(e.optDouble("hours",0))).append(" · Pause ").append(e.optInt("pause_seconds",0)/60).append(" Min.\n\n");}return sb.toString().trim();}private String leaveText(JSONObject r){JSONObject b=r.optJSONObject("balance");StringBuilder sb=new StringBuilder();if(b!=null)sb.append("Jahresanspruch: ").append(b.optString("allowance","–")).append(" Tage\nResturlaub: ").append(b.optString("carryover","–")).append(" Tage\nGenehmigt: ").append(b.optString("used","–")).append(" Tage\nIn Prüfung: ").append(b.optString("pending","–")).append(" Tage\nVerfügbar: ").append(b.optString("available","–")).append(" Tage\n\n");JSONArray a=r.optJSONArray("requests");if(a==null||a.length()==0)sb.append("Noch keine Anträge vorhanden.");else for(int i=0;i<a.length();i++){JSONObject e=a.optJSONObject(i);if(e==null)continue;sb.append("• ").append(e.optString("leave_type").replace("vacation","Urlaub").replace("sick","Krankheit").replace("special","Sonderurlaub").replace("other","Abwesenheit")).append(" · ").append(formatDate(e.optString("start_date"))).append(" – ").append(formatDate(e.optString("end_date"))).append("\n   ").append(e.optString("days","")).append(" Tage · ").append(e.optString("status").replace("approved","Genehmigt").replace("pending","Offen").replace("rejected","Abgelehnt")).append("\n\n");}return sb.toString().trim();}private void showLeaveDialog(){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(48,10,48,0);Spinner type=new Spinner(this);String[] labels={"Urlaub","Krankheit","Sonderurlaub","Andere Abwesenheit"},values={"vacation","sick","special","other"};type.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels));Button from=new Button(this);from.setAllCaps(false);from.setText("Von: Datum wählen");Button to=new Button(this);to.setAllCaps(false);to.setText("Bis: Datum wählen");EditText reason=new EditText(this);reason.setHint("Bemerkung (optional, keine Diagnose)");reason.setHintTextColor(ContextCompat.getColor(this,R.color.input_hint));reason.setTextColor(ContextCompat.getColor(this,R.color.ink));reason.setMaxLines(3);box.addView(type);box.addView(from);box.addView(to);box.addView(reason);String[] dates={"",""};from.setOnClickListener(v->pickDate(d->{dates[0]=d;from.setText("Von: "+d);}));to.setOnClickListener(v->pickDate(d->{dates[1]=d;to.setText("Bis: "+d);}));new AlertDialog.Builder(this).setTitle("Abwesenheit beantragen").setView(box).setNegativeButton("Abbrechen", (d,w)->{}).setPositiveButton("Beantragen", (d,w)->{if(dates[0].isEmpty()||dates[1].isEmpty()){inform("Bitte beide Daten auswählen.");return;}inform("Antrag wird gespeichert …");io.execute(()->{try{api.requestLeave(values[type.getSelectedItemPosition()],dates[0],dates[1],reason.getText().toString());main.post(()->{inform("Antrag eingereicht.");loadDetails();});}catch(Exception e){main.post(()->showError(e));}});}).show();}
/**
 * DatePickerDialog months start at zero, hence month+1; Locale.ROOT keeps ASCII digits in the
 * yyyy-MM-dd string. formatDate reorders characters 8–10, 5–7 and 0–4 into day.month.year and
 * returns strings shorter than 10 unchanged. formatTime takes characters 11–16 as hours:minutes,
 * or a dash if the string is shorter than 16.
 */
private interface DateSelected{void apply(String v);}private void pickDate(DateSelected callback){Calendar c=Calendar.getInstance();new DatePickerDialog(this,(view,year,month,day)->callback.apply(String.format(Locale.ROOT,"%04d-%02d-%02d",year,month+1,day)),c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)).show();}private String formatDate(String date){return date.length()<10?date:date.substring(8,10)+"."+date.substring(5,7)+"."+date.substring(0,4);}private String formatTime(String date){return date.length()>=16?date.substring(11,16):"–";}
}
