/*
 * Static helpers that build the views the activities share: plain text labels, focusable
 * navigation buttons and media poster cards. Sizes are given in dp and converted with `dp`. Focus
 * listeners enlarge the focused view and swap its background, which is how the selection is shown
 * when navigating with a D-pad.
 */
package com.bravavex.tv;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Ui {
    /**
     * Adds 0.5 before truncating to round to the nearest pixel; for example, 7 dp at density 1.5
     * gives 10.5 + 0.5, which becomes 11 px.
     */
    public static int dp(Activity a,int v){ return (int)(v*a.getResources().getDisplayMetrics().density+.5f); }
    public static TextView text(Activity a,String s,int sp,int color,boolean bold){ TextView tv=new TextView(a); tv.setText(s); tv.setTextSize(sp); tv.setTextColor(color); if(bold)tv.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return tv; }
    /**
     * On focus the button grows 6% wide and 8% tall and switches to the red background; losing
     * focus restores the normal size and background.
     */
    public static TextView nav(Activity a,String s){ TextView tv=text(a,s,14,0xffffffff,true); tv.setGravity(Gravity.CENTER); tv.setFocusable(true); tv.setClickable(true); tv.setMinWidth(dp(a,72)); tv.setPadding(dp(a,10),dp(a,7),dp(a,10),dp(a,7)); tv.setBackgroundResource(R.drawable.button_normal); tv.setOnFocusChangeListener((v,hasFocus)->{v.setScaleX(hasFocus?1.06f:1f); v.setScaleY(hasFocus?1.08f:1f); v.setBackgroundResource(hasFocus?R.drawable.button_red:R.drawable.button_normal);}); return tv; }
    /**
     * `w` and `h` are in dp. The poster takes whatever height remains after the fixed 32 dp title
     * and 24 dp meta lines. The meta text is the year followed by the rating, with a separator
     * only when both are present, for example "2020  •  ★ 7.5", or just "★ 7.5" when there is no
     * year. Focus scales the card by 10% and raises its elevation from 2 dp to 14 dp.
     */
    public static LinearLayout card(Activity a,MediaItem m,int w,int h){ LinearLayout box=new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL); box.setFocusable(true); box.setClickable(true); box.setPadding(dp(a,7),dp(a,7),dp(a,7),dp(a,7)); box.setBackgroundResource(R.drawable.card_normal); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(dp(a,w),dp(a,h)); cp.setMargins(dp(a,7),0,dp(a,7),dp(a,12)); box.setLayoutParams(cp); ImageView im=new ImageView(a); im.setScaleType(ImageView.ScaleType.CENTER_CROP); im.setBackgroundColor(0xff1c1c23); box.addView(im,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); ImageLoader.load(m.poster,im); TextView title=text(a,m.title,14,0xffffffff,true); title.setMaxLines(1); title.setPadding(dp(a,3),dp(a,7),dp(a,3),0); box.addView(title,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(a,32))); String info=(m.year==null?"":m.year); if(m.rating!=null&&!m.rating.isEmpty())info+=(info.isEmpty()?"":"  •  ")+"★ "+m.rating; TextView meta=text(a,info,11,0xffbebec8,false); meta.setPadding(dp(a,3),0,dp(a,3),0); box.addView(meta,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(a,24))); box.setOnFocusChangeListener((v,hasFocus)->{v.setScaleX(hasFocus?1.1f:1f); v.setScaleY(hasFocus?1.1f:1f); v.setBackgroundResource(hasFocus?R.drawable.card_focused:R.drawable.card_normal); v.setElevation(dp(a,hasFocus?14:2));}); return box; }
}
