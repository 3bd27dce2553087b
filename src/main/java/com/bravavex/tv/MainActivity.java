/*
 * Builds the home screen once in onCreate and fills its rows in load. onResume calls load, so the
 * first fill also comes from there. load gathers five lists on a one-thread executor, then
 * rebuilds the rows on the UI thread in a fixed order. Presence tracking starts in onCreate, is
 * updated on every resume and stops on destroy. The update check runs once per creation.
 */
package com.bravavex.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Home screen: the navigation buttons, then one row of cards per list (continue watching, popular,
 * recommended, movies, series). Rows are reloaded on every resume so that what was just played
 * comes first. An empty list leaves its row out.
 */
public class MainActivity extends Activity {
    /**
     * rows holds everything under the navigation bar and is cleared on each load. destroyed keeps
     * results that arrive after onDestroy off the views.
     */
    private final ExecutorService ex=Executors.newSingleThreadExecutor(); private LinearLayout rows; private volatile boolean destroyed=false;
    /**
     * Each nav Intent is made once here and started again on every click. The film and series
     * buttons open the same category screen, told apart by the type extra.
     */
    @Override protected void onCreate(Bundle b){ super.onCreate(b); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff080b0b); root.setPadding(Ui.dp(this,34),Ui.dp(this,24),Ui.dp(this,34),Ui.dp(this,30)); LinearLayout nav=new LinearLayout(this); nav.setOrientation(LinearLayout.HORIZONTAL); nav.setPadding(0,0,0,Ui.dp(this,14)); addNav(nav,"CARI",new Intent(this,SearchActivity.class)); addNav(nav,"FILM",new Intent(this,CategoryActivity.class).putExtra("type","movies").putExtra("title","Film")); addNav(nav,"SERIES",new Intent(this,CategoryActivity.class).putExtra("type","series").putExtra("title","Series")); addNav(nav,"GENRE",new Intent(this,TaxonomyActivity.class).putExtra("taxonomy","genre").putExtra("title","Genre")); root.addView(nav); ScrollView sv=new ScrollView(this); sv.setFocusable(false); sv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS); rows=new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); sv.addView(rows); root.addView(sv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); setContentView(root); OnlinePresence.start(this,"Browsing","Beranda"); AppUpdateChecker.check(this,versionCode()); }
    /**
     * Buttons wrap their label at a fixed 46dp height, with a 12dp gap on the right.
     */
    private void addNav(LinearLayout nav,String label,Intent target){ TextView btn=Ui.nav(this,label); btn.setOnClickListener(v->startActivity(target)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,Ui.dp(this,46)); lp.setMargins(0,0,Ui.dp(this,12),0); nav.addView(btn,lp); }
    /**
     * If the package info cannot be read, the update check is given version 0.
     */
    private int versionCode(){ try{ return getPackageManager().getPackageInfo(getPackageName(),0).versionCode; }catch(Exception e){ return 0; } }
    /**
     * The five lists are fetched one after another, starting with the local history. If any fetch
     * throws, no row is shown and the whole area becomes the error text. Results are applied only
     * after all five arrive, so one slow list delays every row. The loading text goes away with
     * the second removeAllViews.
     */
    private void load(){ rows.removeAllViews(); rows.addView(Ui.text(this,"Memuat...",16,0xffbdbdc8,false)); ex.execute(()->{ try{ List<MediaItem> last=LastWatchedStore.list(this); List<MediaItem> popular=ApiClient.parseItems(ApiClient.getHome().optJSONArray("popular")); List<MediaItem> recommended=ApiClient.recommended(); List<MediaItem> movies=ApiClient.category("movies"); List<MediaItem> series=ApiClient.category("series"); runOnUiThread(()->{ if(destroyed)return; rows.removeAllViews(); addRow("Lanjutkan Menonton",last); addRow("Populer",popular); addRow("Rekomendasi",recommended); addRow("Film",movies); addRow("Series",series); }); }catch(Exception e){ runOnUiThread(()->{ if(destroyed)return; rows.removeAllViews(); rows.addView(Ui.text(this,"Data tidak dapat dimuat. Periksa koneksi lalu coba lagi.",17,0xffcccccc,false)); }); } }); }
    /**
     * A continue-watching episode re-opens by episode_id with its series as expected_content_id;
     * anything else opens by id.
     */
    private void addRow(String title,List<MediaItem> list){ if(list.isEmpty())return; rows.addView(Ui.text(this,title,20,0xffffffff,true)); HorizontalScrollView hs=new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false); LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(0,Ui.dp(this,10),0,Ui.dp(this,6)); for(MediaItem m:list){ LinearLayout card=Ui.card(this,m,170,265); card.setOnClickListener(v->{Intent x=new Intent(this,DetailsActivity.class); if(m.episodeId>0){x.putExtra("episode_id",m.episodeId);x.putExtra("expected_content_id",m.contentId);} else x.putExtra("id",m.id); startActivity(x);}); row.addView(card); } hs.addView(row); rows.addView(hs); }
    /**
     * Reloading here puts the title just played at the front of the continue-watching row when the
     * user comes back.
     */
    @Override protected void onResume(){ super.onResume(); OnlinePresence.update("Browsing","Beranda"); load(); }
    /**
     * The flag is set before the executor stops, so a result already posted to the UI thread does
     * nothing.
     */
    @Override protected void onDestroy(){ destroyed=true; ex.shutdownNow(); OnlinePresence.stop(); super.onDestroy(); }
}
