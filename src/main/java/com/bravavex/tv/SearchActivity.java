/*
 * Provides a search screen that sends the query typed in its text field to `ApiClient.search` on a
 * single background thread and fills a scrolling grid with the matching media cards. `onCreate`
 * builds the layout and the keyboard triggers, and the IME action calls `search`. `search` posts
 * its result back to the UI thread for `render`, which lays the cards out six per row and moves
 * focus to the first one. The flags `loading` and `destroyed` are shared between these steps, so
 * overlapping searches and callbacks that arrive after `onDestroy` are dropped.
 */
package com.bravavex.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SearchActivity extends Activity {
    /**
     * The single-thread executor keeps network searches off the UI thread and runs them one at a
     * time in the order they were submitted.
     */
    private EditText query; private LinearLayout results; private final ExecutorService ex = Executors.newSingleThreadExecutor();
    /**
     * `loading` rejects a new search while one is running; `destroyed` makes any result callback
     * that arrives after `onDestroy` return without touching the views.
     */
    private volatile boolean loading=false, destroyed=false;
    /**
     * The keyboard is requested on focus (after 120 ms), on touch click, and on key-up of D-pad
     * centre or Enter, so a remote can open it. Any editor action starts a search. Initial focus
     * and a delayed keyboard request (180 ms) let the screen open ready for typing.
     */
    @Override protected void onCreate(Bundle b){ super.onCreate(b); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(Ui.dp(this,42),Ui.dp(this,30),Ui.dp(this,42),Ui.dp(this,35)); root.setBackgroundColor(0xff080b0b); root.addView(Ui.text(this,"SEARCH",30,0xffffffff,true)); query=new EditText(this); query.setHint("Cari film atau series..."); query.setTextColor(0xffffffff); query.setHintTextColor(0xff888888); query.setTextSize(19); query.setSingleLine(true); query.setBackgroundResource(R.drawable.input_bg); query.setPadding(Ui.dp(this,16),0,Ui.dp(this,16),0); query.setImeOptions(EditorInfo.IME_ACTION_SEARCH); query.setShowSoftInputOnFocus(true); query.setFocusable(true); query.setFocusableInTouchMode(true); query.setOnFocusChangeListener((v,hasFocus)->{ if(hasFocus) query.postDelayed(this::showSearchKeyboard,120); }); query.setOnClickListener(v->showSearchKeyboard()); query.setOnKeyListener((v,key,e)->{ if(e.getAction()==KeyEvent.ACTION_UP && (key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER)){showSearchKeyboard();return true;} return false; }); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,58)); lp.topMargin=Ui.dp(this,16); root.addView(query,lp); ScrollView sv=new ScrollView(this); results=new LinearLayout(this); results.setOrientation(LinearLayout.VERTICAL); sv.addView(results); LinearLayout.LayoutParams rl=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1); rl.topMargin=Ui.dp(this,18); root.addView(sv,rl); setContentView(root); query.setOnEditorActionListener((v,a,e)->{search();return true;}); query.requestFocus(); query.postDelayed(this::showSearchKeyboard,180);
    }
    /**
     * Does nothing when the field is disabled; otherwise it puts the cursor at the end of the
     * existing text before asking for the soft keyboard.
     */
    private void showSearchKeyboard(){ if(query!=null&&query.isEnabled()){ query.requestFocus(); query.setSelection(query.getText().length()); InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); if(imm!=null) imm.showSoftInput(query,InputMethodManager.SHOW_IMPLICIT); } }
    /**
     * Trims the query and returns early if it is empty, a search is already running, or the
     * activity is gone. Both the success path and the failure path clear `loading` on the UI
     * thread; the failure path also shows an error line and gives focus back to the field after
     * 100 ms.
     */
    private void search(){ String q=query.getText().toString().trim(); if(q.isEmpty()||loading||destroyed)return; loading=true; results.removeAllViews(); results.addView(Ui.text(this,"Mencari...",17,0xffcccccc,false)); ex.execute(()->{try{List<MediaItem> r=ApiClient.search(q);runOnUiThread(()->{if(destroyed)return;loading=false;render(r);});}catch(Exception e){ runOnUiThread(()->{if(destroyed)return;loading=false;results.removeAllViews(); results.addView(Ui.text(this,"Pencarian gagal. Periksa koneksi lalu coba lagi.",17,0xffcccccc,false)); query.postDelayed(query::requestFocus,100);});}}); }
    /**
     * Starts a new horizontal row whenever the index is a multiple of 6, so 13 results give rows
     * of 6, 6 and 1. Each card opens `DetailsActivity` with the item's id. When there are results,
     * the keyboard is hidden and the first card takes focus after 100 ms, so D-pad navigation
     * starts in the grid.
     */
    private void render(List<MediaItem> list){ results.removeAllViews(); LinearLayout row=null; View first=null; for(int i=0;i<list.size();i++){ final MediaItem m=list.get(i); if(i%6==0){row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); results.addView(row);} LinearLayout card=Ui.card(this,m,170,265); card.setOnClickListener(v->{Intent x=new Intent(this,DetailsActivity.class);x.putExtra("id",m.id);startActivity(x);}); row.addView(card); if(first==null)first=card; } if(list.isEmpty())results.addView(Ui.text(this,"Tidak ada hasil.",17,0xffcccccc,false)); else { InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); if(imm!=null)imm.hideSoftInputFromWindow(query.getWindowToken(),0); final View target=first; target.postDelayed(target::requestFocus,100);} }
    /**
     * `destroyed` is set before `shutdownNow`, so UI callbacks already queued by a finishing task
     * see it and skip their work.
     */
    @Override protected void onResume(){ super.onResume(); OnlinePresence.update("Browsing","Search"); } @Override protected void onDestroy(){destroyed=true;ex.shutdownNow();super.onDestroy();}
}
