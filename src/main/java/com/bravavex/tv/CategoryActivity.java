/*
 * Shows a paged grid of items for one section, or for one taxonomy term when those extras are
 * given. onCreate reads the extras and builds the title and the scrolling list. loadPage then
 * fetches the next page on a one-thread executor and posts it back to render on the UI thread.
 * page counts the pages already shown and moves on only after a fetch succeeds, so a failed fetch
 * never skips a page. The destroyed flag keeps late results off the views after onDestroy.
 */
package com.bravavex.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One section (extra type) or, with the extras taxonomy and term, the items filed under one term.
 * Cards come six to a row, a page at a time. A page that comes back full ends in MUAT LAGI, which
 * appends the next page.
 */
public class CategoryActivity extends Activity {
    /**
     * Page size sent to the server, and also the test for more pages: only a page of exactly 12
     * items gets the load-more button.
     */
    private static final int PER_PAGE=12;
    /**
     * The single thread runs fetches one after another, in the order they were queued.
     */
    private final ExecutorService ex=Executors.newSingleThreadExecutor(); private String type,title,taxonomy,term; private LinearLayout list; private TextView more; private int page=0; private volatile boolean destroyed=false;
    /**
     * The ScrollView is not focusable and lets its children take focus first, so the D-pad lands
     * on cards. The list gets weight 1 so it fills the height under the title.
     */
    @Override protected void onCreate(Bundle b){ super.onCreate(b); type=getIntent().getStringExtra("type"); title=getIntent().getStringExtra("title"); taxonomy=getIntent().getStringExtra("taxonomy"); term=getIntent().getStringExtra("term"); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff080b0b); root.setPadding(Ui.dp(this,42),Ui.dp(this,30),Ui.dp(this,42),Ui.dp(this,35)); root.addView(Ui.text(this,title==null?"Kategori":title,30,0xffffffff,true)); ScrollView sv=new ScrollView(this); sv.setFocusable(false); sv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS); list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); sv.addView(list); LinearLayout.LayoutParams rl=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1); rl.topMargin=Ui.dp(this,18); root.addView(sv,rl); setContentView(root); loadPage(); }
    /**
     * The old button is removed first, so it cannot be pressed again while this page loads, and
     * the loading text goes at the end of the list. next is fixed before the task runs: from page
     * 1 a press asks for page 2, and page becomes 2 only when that page arrives. On failure the
     * error text replaces the loading text and no button comes back.
     */
    private void loadPage(){ if(more!=null){list.removeView(more);more=null;} TextView wait=Ui.text(this,"Memuat...",16,0xffbdbdc8,false); list.addView(wait); int next=page+1; ex.execute(()->{ try{ List<MediaItem> items=ApiClient.parseItems(ApiClient.categoryPage(type,next,PER_PAGE,taxonomy,term).optJSONArray("items")); runOnUiThread(()->{if(destroyed)return; list.removeView(wait); page=next; render(items);}); }catch(Exception e){ runOnUiThread(()->{if(destroyed)return; list.removeView(wait); list.addView(Ui.text(this,"Data tidak dapat dimuat. Periksa koneksi lalu coba lagi.",17,0xffcccccc,false));}); } }); }
    /**
     * Focus moves to the first card of the page just added.
     */
    private void render(List<MediaItem> items){ if(page==1&&items.isEmpty()){list.addView(Ui.text(this,"Belum ada data.",17,0xffcccccc,false));return;} LinearLayout row=null; View first=null; for(int i=0;i<items.size();i++){ final MediaItem m=items.get(i); if(i%6==0){row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); list.addView(row);} LinearLayout card=Ui.card(this,m,170,265); card.setOnClickListener(v->{Intent x=new Intent(this,DetailsActivity.class);x.putExtra("id",m.id);startActivity(x);}); row.addView(card); if(first==null)first=card; } if(items.size()==PER_PAGE){ more=Ui.nav(this,"MUAT LAGI"); more.setOnClickListener(v->loadPage()); list.addView(more,new LinearLayout.LayoutParams(Ui.dp(this,200),Ui.dp(this,50))); } if(first!=null)first.requestFocus(); }
    /**
     * Presence shows the passed title, or the default label when there is none. On destroy the
     * flag is set before shutdownNow interrupts a running fetch.
     */
    @Override protected void onResume(){ super.onResume(); OnlinePresence.update("Browsing",title==null?"Kategori":title); } @Override protected void onDestroy(){destroyed=true;ex.shutdownNow();super.onDestroy();}
}
