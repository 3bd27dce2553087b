/*
 * Shows the terms of one taxonomy, named by the launching intent, as a grid of focusable buttons.
 * `onCreate` reads the `taxonomy` and `title` extras, builds the view, then `loadTerms` fetches
 * the `terms` array on a background thread and hands it to `render` on the UI thread. Choosing a
 * button opens `CategoryActivity` filtered by that taxonomy and term.
 */
package com.bravavex.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaxonomyActivity extends Activity {
    private final ExecutorService ex=Executors.newSingleThreadExecutor(); private String taxonomy,title; private LinearLayout list;
    @Override protected void onCreate(Bundle b){ super.onCreate(b); taxonomy=getIntent().getStringExtra("taxonomy"); title=getIntent().getStringExtra("title"); setContentView(buildView()); loadTerms(); }
    /**
     * The ScrollView itself is not focusable, and `FOCUS_AFTER_DESCENDANTS` lets the D-pad land on
     * the term buttons inside it. A null title gives a header without a suffix.
     */
    private View buildView(){ LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff080b0b); root.setPadding(Ui.dp(this,34),Ui.dp(this,24),Ui.dp(this,34),Ui.dp(this,30)); root.addView(Ui.text(this,title==null?"Pilih":"Pilih "+title,30,0xffffffff,true),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,58))); ScrollView sv=new ScrollView(this); sv.setFocusable(false); sv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS); list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); sv.addView(list); root.addView(sv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); return root; }
    /**
     * `optJSONArray` yields null when the response has no `terms` key; `render` treats that the
     * same as an empty list.
     */
    private void loadTerms(){ list.removeAllViews(); list.addView(Ui.text(this,"Memuat...",16,0xffbdbdc8,false)); ex.execute(()->{ try{JSONArray a=ApiClient.taxonomyTerms(taxonomy).optJSONArray("terms"); runOnUiThread(()->render(a));}catch(Exception e){runOnUiThread(()->{list.removeAllViews();list.addView(Ui.text(this,"Data tidak dapat dimuat.",17,0xffcccccc,false));});}}); }
    /**
     * Rows break when the index is a multiple of 4, giving four equal-weight buttons per row. The
     * label falls back to `name`, and the value falls back to `slug` and then to the label. A
     * positive count is appended, for example "Drama  (12)". The next screen's title is "title:
     * label", or just the label when there is no title. Focus goes to the first button of the
     * first row.
     */
    private void render(JSONArray a){ list.removeAllViews(); if(a==null||a.length()==0){list.addView(Ui.text(this,"Belum ada data.",17,0xffcccccc,false));return;} LinearLayout row=null; for(int i=0;i<a.length();i++){ JSONObject o=a.optJSONObject(i); if(o==null)continue; if(i%4==0){row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setPadding(0,0,0,Ui.dp(this,12));list.addView(row);} final String label=o.optString("label",o.optString("name","")); final String value=o.optString("value",o.optString("slug",label)); int count=o.optInt("count",0); TextView btn=Ui.nav(this,label+(count>0?"  ("+count+")":"")); btn.setTextSize(15); btn.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,Ui.dp(this,52),1); lp.setMargins(Ui.dp(this,6),0,Ui.dp(this,6),0); btn.setOnClickListener(v->{Intent x=new Intent(this,CategoryActivity.class);x.putExtra("type","catalog");x.putExtra("title",title==null?label:title+": "+label);x.putExtra("taxonomy",taxonomy);x.putExtra("term",value);startActivity(x);}); row.addView(btn,lp);} if(list.getChildCount()>0){View firstRow=list.getChildAt(0); if(firstRow instanceof ViewGroup){ViewGroup g=(ViewGroup)firstRow; if(g.getChildCount()>0)g.getChildAt(0).requestFocus();}} }
    /**
     * `shutdownNow` interrupts a term load that is still running when the screen closes.
     */
    @Override protected void onDestroy(){super.onDestroy();ex.shutdownNow();}
}
