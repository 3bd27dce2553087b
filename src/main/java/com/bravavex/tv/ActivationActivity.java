/*
 * Runs an Android TV gate screen that decides whether the user may enter the app by checking a
 * stored license key, activating a typed one, or asking the server for trial status. The layout is
 * built in code, and its widgets are kept in fields that every later step reads and updates.
 * Network work runs one task at a time on a single background thread, and each result is posted
 * back to the UI thread. There it updates the labels, the buttons and the trialActive flag. The
 * paths that grant access end in openApp, which starts MainActivity and closes this screen, and a
 * row of up to 20 popular titles is shown below as a focusable preview.
 */
package com.bravavex.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ActivationActivity extends Activity {
    /**
     * post() appends the endpoint name straight to this base, so the base must end with a slash.
     */
    private static final String API_BASE = "https://license.example/license/api/";

    /**
     * With one worker thread, the preview fetch and each license request run in the order they are
     * submitted, never at the same time. onDestroy shuts the thread down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private EditText license;
    private TextView trial;
    private TextView status;
    private TextView top20Hint;
    private ProgressBar progress;
    private Button activate;
    private Button continueTrial;
    private Button buyButton;
    private LinearLayout top20Row;
    private HorizontalScrollView top20Scroll;

    /**
     * Set from the trial reply or by the two licensed states. The first click listener of
     * continueTrial only opens the app while this is true.
     */
    private boolean trialActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // buildView assigns every widget field, so it must run before any code below that touches
        // license, trial, status or the buttons.
        setContentView(buildView());
        // Queued first on the single-thread executor, so the license or trial request below starts
        // only after the preview fetch has finished or failed.
        loadTop20Preview();

        // The result is compared with isEmpty, so an empty string means no key is stored. In that
        // case the trial status is requested instead of rechecking a key.
        String saved = LicenseManager.getLicense(this);
        if (!saved.isEmpty()) {
            license.setText(saved);
            validateExisting(saved);
        } else {
            checkTrial();
        }
    }

    /**
     * Does nothing once the field is disabled, which the licensed states do. The cursor is moved
     * to the end so typing appends to a restored key.
     */
    private void showLicenseKeyboard() {
        if (license == null || !license.isEnabled()) return;
        license.requestFocus();
        license.setSelection(license.getText().length());
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(license, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Builds two columns, a 43% info column and a 57% activation card, above a preview strip 152
     * dp high, and returns the root frame.
     */
    private View buildView() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(5, 5, 8));

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(Ui.dp(this, 58), Ui.dp(this, 18), Ui.dp(this, 58), Ui.dp(this, 18));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setGravity(Gravity.CENTER_VERTICAL);
        left.setPadding(0, 0, Ui.dp(this, 34), 0);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.bravavex_logo);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        left.addView(logo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 82)));

        TextView brand = Ui.text(this, "STREAMBOX TV", 22, Color.WHITE, true);
        brand.setGravity(Gravity.CENTER_HORIZONTAL);
        left.addView(brand);

        TextView subtitle = Ui.text(this, "Nonton lebih nyaman di layar besar\nNavigasi cepat dengan remote Android TV", 15, 0xffb8b8c2, false);
        subtitle.setGravity(Gravity.CENTER_HORIZONTAL);
        subtitle.setPadding(0, Ui.dp(this, 5), 0, Ui.dp(this, 10));
        left.addView(subtitle);

        LinearLayout featureBox = new LinearLayout(this);
        featureBox.setOrientation(LinearLayout.VERTICAL);
        featureBox.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        featureBox.setBackgroundResource(R.drawable.card_normal);

        LinearLayout row1 = new LinearLayout(this);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 on both cells splits each row evenly between its two feature
        // cells.
        row1.addView(feature("⊘  TANPA IKLAN", "Tanpa iklan native"), new LinearLayout.LayoutParams(0, Ui.dp(this, 62), 1));
        row1.addView(feature("HD  KUALITAS TERBAIK", "Streaming terbaik"), new LinearLayout.LayoutParams(0, Ui.dp(this, 62), 1));
        featureBox.addView(row1);

        LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.addView(feature("↻  UPDATE HARIAN", "Konten selalu update"), new LinearLayout.LayoutParams(0, Ui.dp(this, 62), 1));
        row2.addView(feature("◆  AMAN & STABIL", "Perlindungan aktif"), new LinearLayout.LayoutParams(0, Ui.dp(this, 62), 1));
        featureBox.addView(row2);

        left.addView(featureBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 144)));
        content.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.43f));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(Ui.dp(this, 30), Ui.dp(this, 14), Ui.dp(this, 30), Ui.dp(this, 14));
        card.setBackgroundResource(R.drawable.card_normal);

        TextView shield = Ui.text(this, "◆", 20, 0xffff334a, true);
        shield.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(shield);

        TextView title = Ui.text(this, "AKTIVASI STREAMBOX", 24, Color.WHITE, true);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(title);

        // Placeholder text shown until checkTrial or validateExisting replaces it.
        trial = Ui.text(this, "MEMERIKSA STATUS LISENSI...", 14, Color.rgb(255, 80, 95), true);
        trial.setGravity(Gravity.CENTER_HORIZONTAL);
        trial.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 7));
        card.addView(trial);

        license = new EditText(this);
        license.setHint("Masukkan kode lisensi Anda");
        license.setHintTextColor(0xff777781);
        license.setTextColor(Color.WHITE);
        license.setTextSize(18);
        license.setSingleLine(true);
        // The cap flag only asks the keyboard for uppercase. The key is still passed through
        // LicenseManager.normalize before use.
        license.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        license.setShowSoftInputOnFocus(true);
        license.setGravity(Gravity.CENTER_VERTICAL);
        license.setBackgroundResource(R.drawable.input_bg);
        license.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), 0);
        license.setFocusable(true);
        license.setFocusableInTouchMode(true);
        // On focus the field gets the focused background and grows slightly. The keyboard request
        // is posted 120 ms later instead of being made inside the listener.
        license.setOnFocusChangeListener((v, hasFocus) -> {
            v.setBackgroundResource(hasFocus ? R.drawable.input_focused : R.drawable.input_bg);
            v.setScaleX(hasFocus ? 1.02f : 1f);
            v.setScaleY(hasFocus ? 1.05f : 1f);
            if (hasFocus) license.postDelayed(this::showLicenseKeyboard, 120);
        });
        // A click on a field that already has focus fires no focus change, so the click opens the
        // keyboard itself.
        license.setOnClickListener(v -> showLicenseKeyboard());
        card.addView(license, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));

        activate = new Button(this);
        activate.setId(View.generateViewId());
        activate.setText("AKTIFKAN LISENSI");
        // The tag holds the plain label. styleTvButton rebuilds the text from it on every focus
        // change, so any change to the label must update both text and tag.
        activate.setTag("AKTIFKAN LISENSI");
        activate.setTextColor(Color.WHITE);
        activate.setBackgroundResource(R.drawable.button_red);
        activate.setFocusable(true);
        styleTvButton(activate, true);
        activate.setOnClickListener(v -> {
            // The length check runs on the normalized key. A key shorter than 10 characters shows
            // an error and sends no request.
            String key = LicenseManager.normalize(license.getText().toString());
            if (key.length() < 10) {
                status.setText("Masukkan kode lisensi yang benar.");
                return;
            }
            activate(key);
        });
        LinearLayout.LayoutParams activateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 46));
        activateParams.topMargin = Ui.dp(this, 7);
        card.addView(activate, activateParams);

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);

        continueTrial = new Button(this);
        continueTrial.setId(View.generateViewId());
        continueTrial.setText("MASUK APLIKASI");
        continueTrial.setTag("MASUK APLIKASI");
        continueTrial.setTextColor(Color.WHITE);
        continueTrial.setBackgroundResource(R.drawable.button_normal);
        // Stays hidden until a trial or license result shows it.
        continueTrial.setVisibility(View.GONE);
        continueTrial.setFocusable(true);
        styleTvButton(continueTrial, false);
        // Ignored unless trialActive is set. The licensed states replace this listener with one
        // that opens the app unconditionally.
        continueTrial.setOnClickListener(v -> {
            if (trialActive) openApp();
        });

        buyButton = new Button(this);
        buyButton.setId(View.generateViewId());
        buyButton.setText("BELI LISENSI");
        buyButton.setTag("BELI LISENSI");
        buyButton.setTextColor(Color.WHITE);
        buyButton.setBackgroundResource(R.drawable.button_normal);
        buyButton.setFocusable(true);
        styleTvButton(buyButton, false);
        buyButton.setOnClickListener(v -> {
            // startActivity throws when no installed app can handle the VIEW intent, and the catch
            // turns that into a toast.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://license.example/license/buy.php")));
            } catch (Exception e) {
                Toast.makeText(this, "Browser tidak tersedia di perangkat ini.", Toast.LENGTH_LONG).show();
            }
        });

        // Both action buttons carry weight 1. While continueTrial is GONE it takes no space, so
        // the buy button fills the row.
        LinearLayout.LayoutParams continueParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1);
        continueParams.setMargins(0, Ui.dp(this, 7), Ui.dp(this, 6), 0);
        actionRow.addView(continueTrial, continueParams);

        LinearLayout.LayoutParams buyParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1);
        buyParams.setMargins(Ui.dp(this, 6), Ui.dp(this, 7), 0, 0);
        actionRow.addView(buyButton, buyParams);
        card.addView(actionRow);

        // Shown and hidden only through loading().
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        card.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 24)));

        status = Ui.text(this, "", 13, 0xffc8c8d0, false);
        status.setGravity(Gravity.CENTER_HORIZONTAL);
        status.setPadding(0, Ui.dp(this, 3), 0, 0);
        card.addView(status);

        TextView note = Ui.text(this, "Lisensi terikat pada 1 perangkat Android TV", 12, 0xff85858f, false);
        note.setGravity(Gravity.CENTER_HORIZONTAL);
        note.setPadding(0, Ui.dp(this, 4), 0, 0);
        card.addView(note);

        content.addView(card, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.57f));
        // Height 0 with weight 1 lets the content take whatever height is left after the fixed
        // preview section.
        page.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout top20Section = new LinearLayout(this);
        top20Section.setOrientation(LinearLayout.VERTICAL);
        top20Section.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 8));
        top20Section.setBackgroundResource(R.drawable.card_normal);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView top20Title = Ui.text(this, "🔥 TOP 20 TODAY", 17, Color.WHITE, true);
        top20Hint = Ui.text(this, "Memuat preview konten populer...", 12, 0xffa9a9b2, false);
        top20Hint.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        head.addView(top20Title, new LinearLayout.LayoutParams(0, Ui.dp(this, 30), 0.32f));
        head.addView(top20Hint, new LinearLayout.LayoutParams(0, Ui.dp(this, 30), 0.68f));
        top20Section.addView(head);

        top20Scroll = new HorizontalScrollView(this);
        top20Scroll.setHorizontalScrollBarEnabled(false);
        top20Scroll.setFocusable(false);
        // The scroll view itself takes no focus, so D-pad focus goes to the cards inside it.
        top20Scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        top20Row = new LinearLayout(this);
        top20Row.setOrientation(LinearLayout.HORIZONTAL);
        top20Row.setGravity(Gravity.CENTER_VERTICAL);
        // The row wraps its content width, so 20 cards can extend past the screen and be scrolled.
        top20Scroll.addView(top20Row, new HorizontalScrollView.LayoutParams(HorizontalScrollView.LayoutParams.WRAP_CONTENT, HorizontalScrollView.LayoutParams.MATCH_PARENT));
        top20Section.addView(top20Scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 112)));
        page.addView(top20Section, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 152)));

        root.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return root;
    }

    /**
     * Reads the popular array from the home payload and requests the separate popular list only
     * when that array yields no items. Any exception leaves the row empty and shows an unavailable
     * hint.
     */
    private void loadTop20Preview() {
        executor.execute(() -> {
            try {
                JSONObject home = ApiClient.getHome();
                List<MediaItem> popular = ApiClient.parseItems(home.optJSONArray("popular"));
                if (popular.isEmpty()) popular = ApiClient.popular();
                // The lambda below needs an effectively final variable, and popular may have been
                // reassigned.
                List<MediaItem> finalList = popular;
                runOnUiThread(() -> renderTop20(finalList));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (top20Hint != null) top20Hint.setText("Preview katalog sedang tidak tersedia");
                });
            }
        });
    }

    /**
     * Clears the row first, so a second call does not duplicate cards. At most 20 cards are shown:
     * 35 items give 20 cards and the hint reports 20 titles, while null or empty input shows a
     * no-content hint and no cards.
     */
    private void renderTop20(List<MediaItem> items) {
        if (top20Row == null) return;
        top20Row.removeAllViews();
        int count = Math.min(items == null ? 0 : items.size(), 20);
        if (count == 0) {
            top20Hint.setText("Belum ada konten populer");
            return;
        }
        top20Hint.setText("Preview konten populer • " + count + " judul");
        for (int i = 0; i < count; i++) {
            // Ranks start at 1, so the card at index 0 is labelled 1.
            View card = previewCard(items.get(i), i + 1);
            top20Row.addView(card);
        }

        // Wire D-pad focus explicitly between the action buttons and the preview cards.
        if (top20Row.getChildCount() > 0) {
            View firstCard = top20Row.getChildAt(0);
            continueTrial.setNextFocusDownId(firstCard.getId());
            activate.setNextFocusDownId(firstCard.getId());
            if (buyButton != null) buyButton.setNextFocusDownId(firstCard.getId());
            // The up target is chosen from the button visibility at the moment of rendering:
            // continueTrial if it is visible, otherwise activate.
            firstCard.setNextFocusUpId((continueTrial.getVisibility() == View.VISIBLE ? continueTrial : activate).getId());
        }
        // Chains each card to its neighbours. The first card gets no left target and the last gets
        // no right target, so default focus search applies there.
        for (int i = 0; i < top20Row.getChildCount(); i++) {
            View card = top20Row.getChildAt(i);
            if (i > 0) card.setNextFocusLeftId(top20Row.getChildAt(i - 1).getId());
            if (i < top20Row.getChildCount() - 1) card.setNextFocusRightId(top20Row.getChildAt(i + 1).getId());
        }
    }

    /**
     * The card is 126 by 106 dp, with the poster frame 84 dp wide aligned right. This leaves room
     * on the left for the large rank number to overlap the poster.
     */
    private View previewCard(MediaItem item, int rank) {
        FrameLayout card = new FrameLayout(this);
        // A generated id is needed because renderTop20 wires D-pad focus by view id.
        card.setId(View.generateViewId());
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        card.setClickable(true);
        // Clipping is off, so children such as the raised rank number may draw outside the card
        // bounds.
        card.setClipChildren(false);
        card.setClipToPadding(false);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(Ui.dp(this, 126), Ui.dp(this, 106));
        cardParams.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        card.setLayoutParams(cardParams);

        FrameLayout art = new FrameLayout(this);
        art.setBackgroundResource(R.drawable.card_normal);
        card.addView(art, new FrameLayout.LayoutParams(Ui.dp(this, 84), Ui.dp(this, 106), Gravity.TOP | Gravity.RIGHT));

        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackgroundColor(0xff1c1c23);
        art.addView(poster, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageLoader.load(item.poster, poster);

        TextView title = Ui.text(this, item.title, 9, Color.WHITE, true);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(Ui.dp(this, 5), 0, Ui.dp(this, 5), 0);
        title.setBackgroundColor(0xcc09090c);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 20));
        titleParams.gravity = Gravity.BOTTOM;
        art.addView(title, titleParams);

        TextView number = Ui.text(this, String.valueOf(rank), 44, 0xffe50914, true);
        number.setSingleLine(true);
        number.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        number.setIncludeFontPadding(false);
        number.setShadowLayer(Ui.dp(this, 3), Ui.dp(this, 2), Ui.dp(this, 3), 0xff000000);
        // Elevation and translationZ lift the number above the art frame, so it draws over the
        // poster.
        number.setElevation(Ui.dp(this, 14));
        number.setTranslationZ(Ui.dp(this, 14));
        // Two-digit ranks get a wider box: rank 12 gets 66 dp, rank 7 gets 50 dp.
        FrameLayout.LayoutParams numberParams = new FrameLayout.LayoutParams(Ui.dp(this, rank >= 10 ? 66 : 50), Ui.dp(this, 86), Gravity.LEFT | Gravity.BOTTOM);
        numberParams.bottomMargin = Ui.dp(this, 2);
        card.addView(number, numberParams);

        // On focus the card scales by 6%, rises, and swaps the art background. The strip then
        // scrolls so the card's left edge sits 20 dp from the viewport edge. A card at left 10 dp
        // gives max(0, -10), so the scroll goes to 0.
        card.setOnFocusChangeListener((v, hasFocus) -> {
            v.setScaleX(hasFocus ? 1.06f : 1f);
            v.setScaleY(hasFocus ? 1.06f : 1f);
            v.setElevation(Ui.dp(this, hasFocus ? 16 : 2));
            art.setBackgroundResource(hasFocus ? R.drawable.card_focused : R.drawable.card_normal);
            if (hasFocus && top20Scroll != null) {
                top20Scroll.post(() -> top20Scroll.smoothScrollTo(Math.max(0, v.getLeft() - Ui.dp(this, 20)), 0));
            }
        });
        card.setOnClickListener(v -> Toast.makeText(this, "Preview Top 20 • Masuk aplikasi untuk menonton", Toast.LENGTH_SHORT).show());
        return card;
    }

    /**
     * Builds one feature cell: a title of up to two lines over a one-line subtitle.
     */
    private View feature(String titleText, String subtitleText) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(this, 12), Ui.dp(this, 5), Ui.dp(this, 8), Ui.dp(this, 5));

        TextView title = Ui.text(this, titleText, 13, Color.WHITE, true);
        title.setMaxLines(2);
        row.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView subtitle = Ui.text(this, subtitleText, 11, 0xff9d9da8, false);
        subtitle.setMaxLines(1);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subParams.topMargin = Ui.dp(this, 3);
        row.addView(subtitle, subParams);
        return row;
    }

    /**
     * Replaces any earlier focus listener on the button. A focused button is always red.
     * Unfocused, it stays red only when primary, and its text is rebuilt from the tag with an
     * arrow prefix while focused.
     */
    private void styleTvButton(Button b, boolean primary) {
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        b.setOnFocusChangeListener((v, hasFocus) -> {
            v.setScaleX(hasFocus ? 1.035f : 1f);
            v.setScaleY(hasFocus ? 1.10f : 1f);
            v.setElevation(Ui.dp(this, hasFocus ? 14 : 2));
            v.setBackgroundResource(hasFocus ? R.drawable.button_red : (primary ? R.drawable.button_red : R.drawable.button_normal));
            b.setText((hasFocus ? "▶  " : "") + b.getTag());
        });
    }

    /**
     * With no network it shows the offline message and focuses the key field without sending a
     * request. Otherwise it posts the device details to the trial endpoint.
     */
    private void checkTrial() {
        if (!isOnline()) {
            trial.setText("SERVER LISENSI TIDAK TERHUBUNG");
            trial.setTextColor(Color.rgb(255, 100, 110));
            status.setText("Internet diperlukan untuk memeriksa trial.");
            license.requestFocus();
            return;
        }

        loading(true, "Memeriksa masa percobaan...");
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("device_id", LicenseManager.getDeviceId(this));
                body.put("device_name", LicenseManager.getDeviceName());
                body.put("app_version", "4.3.4.1-tv-viewgroup-compile-fix");
                body.put("app_id", "android-tv");
                JSONObject response = post("trial.php", body);
                // Both flags default to false, so a missing field counts as an inactive trial. A
                // missing day count shows as 0.
                boolean active = response.optBoolean("success", false) && response.optBoolean("trial_active", false);
                int daysRemaining = response.optInt("days_remaining", 0);
                response.optString("expires_at", "-");
                runOnUiThread(() -> {
                    loading(false, "");
                    trialActive = active;
                    // The tag is updated with the text so styleTvButton keeps the new label. Focus
                    // moves to the button so the remote can continue at once.
                    if (active) {
                        trial.setText("TRIAL AKTIF  •  Sisa " + daysRemaining + " hari");
                        continueTrial.setText("LANJUTKAN TRIAL");
                        continueTrial.setTag("LANJUTKAN TRIAL");
                        continueTrial.setVisibility(View.VISIBLE);
                        continueTrial.requestFocus();
                        status.setText("Anda dapat menggunakan trial atau mengaktifkan lisensi.");
                    } else {
                        trial.setText("TRIAL 3 HARI TELAH BERAKHIR");
                        continueTrial.setVisibility(View.GONE);
                        // Shows the server's message if one is present, otherwise a default prompt
                        // to activate.
                        status.setText(response.optString("message", "Aktivasi lisensi diperlukan."));
                        license.requestFocus();
                    }
                });
            } catch (Exception e) {
                // Any failure, including a reply that is not JSON, lands here and leaves
                // trialActive unchanged.
                runOnUiThread(() -> {
                    loading(false, "");
                    trial.setText("SERVER LISENSI TIDAK TERHUBUNG");
                    trial.setTextColor(Color.rgb(255, 100, 110));
                    status.setText("Server trial tidak dapat dihubungi. Periksa koneksi internet lalu coba lagi.");
                    license.requestFocus();
                });
            }
        });
    }

    /**
     * The key is saved and marked valid only after the server reports success. A rejection only
     * shows the server message and keeps the field editable for another try.
     */
    private void activate(String key) {
        loading(true, "Mengaktifkan lisensi...");
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("license_key", key);
                body.put("device_id", LicenseManager.getDeviceId(this));
                body.put("device_name", LicenseManager.getDeviceName());
                body.put("app_version", "4.3.4.1-tv-viewgroup-compile-fix");
                JSONObject response = post("activate.php", body);
                runOnUiThread(() -> {
                    loading(false, "");
                    if (response.optBoolean("success", false)) {
                        LicenseManager.saveLicense(this, key);
                        LicenseManager.markValid(this);
                        showLicensedState();
                    } else {
                        status.setText(response.optString("message", "Lisensi tidak valid."));
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    loading(false, "");
                    status.setText("Server lisensi tidak dapat dihubungi.");
                });
            }
        });
    }

    /**
     * Offline, only the offline grace check decides the outcome. Online, the check endpoint
     * decides. A rejection falls through to the trial check, and a network failure tries offline
     * grace before the trial check.
     */
    private void validateExisting(String key) {
        if (!isOnline()) {
            if (LicenseManager.canUseOfflineGrace(this)) {
                showOfflineLicensedState();
            } else {
                trial.setText("SERVER LISENSI TIDAK TERHUBUNG");
                trial.setTextColor(Color.rgb(255, 100, 110));
                status.setText("Internet diperlukan untuk memeriksa lisensi.");
                license.requestFocus();
            }
            return;
        }

        loading(true, "Memeriksa lisensi...");
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("license_key", key);
                body.put("device_id", LicenseManager.getDeviceId(this));
                body.put("device_name", LicenseManager.getDeviceName());
                body.put("app_version", "4.3.4.1-tv-viewgroup-compile-fix");
                JSONObject response = post("check.php", body);
                runOnUiThread(() -> {
                    loading(false, "");
                    if (response.optBoolean("success", false)) {
                        LicenseManager.markValid(this);
                        showLicensedState();
                    } else {
                        // Stored license data is cleared only on an explicit rejection. The
                        // exception path below keeps it, so offline grace can still apply there.
                        LicenseManager.clear(this);
                        checkTrial();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    loading(false, "");
                    if (LicenseManager.canUseOfflineGrace(this)) {
                        showOfflineLicensedState();
                    } else {
                        checkTrial();
                    }
                });
            }
        });
    }

    /**
     * Same layout as showLicensedState but with an amber label and an offline message. markValid
     * is not called on this path.
     */
    private void showOfflineLicensedState() {
        trialActive = true;
        trial.setText("LISENSI TERSIMPAN • MODE OFFLINE");
        trial.setTextColor(Color.rgb(255, 190, 80));
        activate.setVisibility(View.GONE);
        license.setEnabled(false);
        continueTrial.setText("MASUK APLIKASI");
        continueTrial.setTag("MASUK APLIKASI");
        continueTrial.setVisibility(View.VISIBLE);
        // Replaces the listener that checked trialActive, so the button always opens the app from
        // here on.
        continueTrial.setOnClickListener(v -> openApp());
        status.setText("Server lisensi tidak terhubung. Aplikasi memakai masa offline grace.");
        continueTrial.requestFocus();
    }

    /**
     * Reached after a successful activate or check reply, and locks the key field by disabling it.
     */
    private void showLicensedState() {
        trialActive = true;
        trial.setText("LISENSI AKTIF");
        trial.setTextColor(Color.rgb(70, 220, 120));
        activate.setVisibility(View.GONE);
        license.setEnabled(false);
        continueTrial.setText("MASUK APLIKASI");
        continueTrial.setTag("MASUK APLIKASI");
        continueTrial.setVisibility(View.VISIBLE);
        continueTrial.setOnClickListener(v -> openApp());
        status.setText("Perangkat ini sudah aktif. Tekan MASUK APLIKASI untuk mulai menonton.");
        continueTrial.requestFocus();
    }

    /**
     * Must run off the main thread, which is why every caller uses the executor. Both the connect
     * and read timeouts are 12 seconds. A reply that is not JSON makes the JSONObject constructor
     * throw to the caller's catch block.
     */
    private JSONObject post(String path, JSONObject body) throws Exception {
        URL url = new URL(API_BASE + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        try (OutputStream os = connection.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A status of 400 or more, such as 403, reads the error stream, so a JSON error body with
        // a message field is still parsed.
        InputStream stream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        reader.close();
        connection.disconnect();
        return new JSONObject(sb.toString());
    }

    /**
     * Only checks that the active network reports the internet capability, not that the license
     * server answers. Failures past this point are handled by the callers' catch blocks.
     */
    private boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        Network network = manager.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = manager.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Wrapped in runOnUiThread so background callers can use it too. An empty message leaves the
     * status text as it is, which is why callers pass an empty string when hiding the spinner.
     */
    private void loading(boolean value, String message) {
        runOnUiThread(() -> {
            progress.setVisibility(value ? View.VISIBLE : View.GONE);
            activate.setEnabled(!value);
            continueTrial.setEnabled(!value);
            if (!message.isEmpty()) status.setText(message);
        });
    }

    /**
     * finish() removes this screen, so Back from MainActivity does not return to it.
     */
    private void openApp() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the running request and drops any queued ones.
        executor.shutdownNow();
    }
}
