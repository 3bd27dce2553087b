/*
 * Shows a details page for one movie, series or episode on a TV-style screen driven by the D-pad,
 * and lets the user pick a stream, an episode or a season. onCreate builds a vertically scrolling
 * horizontal root, reads the intent extras and starts a load on a single background thread through
 * ApiClient. Each result is posted back to the UI thread and dropped if the activity has already
 * been destroyed. show then rebuilds the root with a poster, text, play or server buttons, a
 * report button and an episode grid. Custom key listeners move focus inside rows and grids,
 * activeSeasonButton links the grid's top row back to the season selector, and lastFocusedView
 * restores focus after returning from the player.
 */
package com.bravavex.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetailsActivity extends Activity {
    /**
     * Network loads run one at a time on this single worker. onDestroy shuts it down.
     */
    private final ExecutorService ex = Executors.newSingleThreadExecutor();
    private LinearLayout root;
    /**
     * Every callback posted from the worker checks this flag before touching root. That keeps a
     * late network result from building views into a destroyed activity.
     */
    private volatile boolean destroyed = false;
    /**
     * Holds the currently selected season button, but only when the episodes span more than one
     * season. DPAD_UP from the grid's top row returns focus here. It stays null for a single
     * season, so UP from the top row falls back to default focus search.
     */
    private Button activeSeasonButton;
    /**
     * Captured by openPlayer just before the player starts, and refocused in onResume so the user
     * lands back on the button they pressed.
     */
    private View lastFocusedView;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);

        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(true);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setPadding(Ui.dp(this, 42), Ui.dp(this, 30), Ui.dp(this, 42), Ui.dp(this, 40));
        root.setBackgroundColor(0xFF08080B);
        // Wrap-content height inside the ScrollView lets a long episode grid scroll vertically
        // instead of being clipped.
        sc.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(sc);

        // Missing extras read as 0. A positive episode_id takes precedence over id, and
        // expected_content_id is only used on the episode path.
        int id = getIntent().getIntExtra("id", 0);
        int episodeId = getIntent().getIntExtra("episode_id", 0);
        int expectedContentId = getIntent().getIntExtra("expected_content_id", 0);
        if (episodeId > 0) loadEpisode(episodeId, expectedContentId);
        else load(id);
    }

    /**
     * Fetches full details for a content id and renders them with show. An id of zero or below
     * shows a message at once without a network call. Any failure replaces the root contents with
     * a connection error message.
     */
    private void load(int id) {
        if (id <= 0) {
            root.addView(Ui.text(this, "Konten tidak valid.", 22, Color.WHITE, true));
            return;
        }
        ex.execute(() -> {
            try {
                // Runs on the executor thread. Any exception from the request or its parsing lands
                // in the catch below.
                MediaItem item = ApiClient.detail(id);
                runOnUiThread(() -> {
                    // The activity may have finished while the request was in flight.
                    if (destroyed) return;
                    OnlinePresence.update("Browsing", item.title);
                    show(item);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    root.removeAllViews();
                    root.addView(Ui.text(this, "Konten tidak dapat dimuat. Periksa koneksi lalu coba lagi.", 22, Color.WHITE, true));
                });
            }
        });
    }

    private void loadEpisode(int episodeId) {
        loadEpisode(episodeId, 0);
    }

    /**
     * Loads a single episode and shows it. It can instead redirect to the whole series when the
     * episode's content id contradicts the one the caller expected.
     */
    private void loadEpisode(int episodeId, int expectedContentId) {
        if (episodeId <= 0) {
            root.addView(Ui.text(this, "Episode tidak valid.", 22, Color.WHITE, true));
            return;
        }
        ex.execute(() -> {
            try {
                MediaItem episode = ApiClient.detailEpisode(episodeId);
                // Episode belongs to a different content than expected: show the expected content instead.
                if (expectedContentId > 0 && episode.contentId > 0 && episode.contentId != expectedContentId) {
                    // All three ids must be known for the redirect. For example, expected 12 with
                    // episode.contentId 40 fetches content 12 and shows it with a toast. If either
                    // id is 0, the episode is shown as fetched. If this second fetch throws, the
                    // episode error message is shown.
                    MediaItem completeSeries = ApiClient.detail(expectedContentId);
                    runOnUiThread(() -> {
                        if (destroyed) return;
                        Toast.makeText(this, "Riwayat episode lama diperbarui.", Toast.LENGTH_SHORT).show();
                        OnlinePresence.update("Browsing", completeSeries.title);
                        show(completeSeries);
                    });
                    // Without this return the episode would also be posted and would replace the
                    // series view.
                    return;
                }
                runOnUiThread(() -> {
                    if (destroyed) return;
                    OnlinePresence.update("Browsing", episode.title);
                    show(episode);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    root.removeAllViews();
                    root.addView(Ui.text(this, "Episode tidak dapat dimuat. Periksa koneksi lalu coba lagi.", 22, Color.WHITE, true));
                });
            }
        });
    }

    /**
     * Clears root first, so a repeated call replaces the page rather than stacking a second one.
     * The poster goes on the left and a weighted info column fills the remaining width.
     */
    private void show(MediaItem item) {
        root.removeAllViews();

        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackgroundColor(0xFF191920);
        // Falls back to the backdrop image when the poster string is empty.
        ImageLoader.load(item.poster.isEmpty() ? item.backdrop : item.poster, poster);
        root.addView(poster, new LinearLayout.LayoutParams(Ui.dp(this, 260), Ui.dp(this, 390)));

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(Ui.dp(this, 36), 0, 0, 0);
        root.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        info.addView(Ui.text(this, item.title, 36, Color.WHITE, true));

        // Joins only the non-empty parts with a bullet separator. For example, type "series",
        // empty year, rating "8.1", season "2" and empty episode give "Serial  •  ★ 8.1  •  S2
        // E?".
        String meta = prettyType(item.type);
        if (!item.year.isEmpty()) meta += (meta.isEmpty() ? "" : "  •  ") + item.year;
        if (!item.rating.isEmpty()) meta += (meta.isEmpty() ? "" : "  •  ") + "★ " + item.rating;
        // The block appears if either season or episode is set, with "?" standing in for the
        // missing half.
        if (!item.season.isEmpty() || !item.episode.isEmpty()) meta += (meta.isEmpty() ? "" : "  •  ") + "S" + (item.season.isEmpty() ? "?" : item.season) + " E" + (item.episode.isEmpty() ? "?" : item.episode);
        TextView m = Ui.text(this, meta, 16, 0xFFC8C8D0, false);
        m.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 12));
        info.addView(m);

        if (!item.overview.isEmpty()) {
            TextView ov = Ui.text(this, item.overview, 16, 0xFFDEDEE4, false);
            ov.setMaxLines(7);
            info.addView(ov);
        }

        // The list of player sources wins. The single playerUrl button is offered only when that
        // list is empty, and it opens the player with no source.
        if (!item.players.isEmpty()) addPlayers(info, item);
        else if (!item.playerUrl.isEmpty()) {
            Button play = makePlayButton("▶ PUTAR SEKARANG");
            play.setOnClickListener(v -> openPlayer(item, null));
            LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(Ui.dp(this, 240), Ui.dp(this, 58));
            playParams.topMargin = Ui.dp(this, 22);
            info.addView(play, playParams);
        }

        Button report = new Button(this);
        report.setText("⚠ LAPORKAN ERROR");
        report.setTextColor(Color.WHITE);
        report.setTextSize(14);
        report.setAllCaps(false);
        report.setBackgroundResource(R.drawable.button_normal);
        report.setFocusable(true);
        report.setOnFocusChangeListener((vv, f) -> {
            vv.setBackgroundResource(f ? R.drawable.button_red : R.drawable.button_normal);
            vv.setScaleX(f ? 1.05f : 1f);
            vv.setScaleY(f ? 1.05f : 1f);
        });
        report.setOnClickListener(v -> reportMovieError(item));
        LinearLayout.LayoutParams reportParams = new LinearLayout.LayoutParams(Ui.dp(this, 280), Ui.dp(this, 56));
        reportParams.topMargin = Ui.dp(this, 18);
        info.addView(report, reportParams);

        // Starts a fresh details screen for the next episode and finishes this one, so stepping
        // through episodes does not pile up activities.
        if ("episode".equals(item.type) && item.nextEpisodeId != 0) {
            Button next = makePlayButton("EPISODE BERIKUTNYA  ›");
            LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(Ui.dp(this, 300), Ui.dp(this, 58));
            nextParams.topMargin = Ui.dp(this, 14);
            info.addView(next, nextParams);
            next.setOnClickListener(v -> {
                startActivity(new Intent(this, DetailsActivity.class).putExtra("episode_id", item.nextEpisodeId));
                finish();
            });
        }

        if (!item.episodes.isEmpty()) addEpisodes(info, item);
        // The warning appears only when there is nothing to play and no episodes to pick.
        if (item.players.isEmpty() && item.playerUrl.isEmpty() && item.episodes.isEmpty()) {
            TextView warn = Ui.text(this, "Sumber video belum tersedia untuk konten ini.", 15, 0xFFFF7C88, true);
            warn.setPadding(0, Ui.dp(this, 18), 0, 0);
            info.addView(warn);
        }
        // Posted so focus is requested after the new views are attached. The search takes the
        // first focusable view in child order inside the info column.
        info.post(() -> requestFirstFocusable(info));
    }

    /**
     * Presence is reset to a generic label here, and each load replaces it with the title once the
     * details arrive.
     */
    @Override protected void onResume() {
        super.onResume();
        OnlinePresence.update("Browsing", "Detail");
        if (lastFocusedView != null) {
            // After a 120 ms delay the field is read again, and focus is skipped if that view is
            // no longer shown or focusable.
            lastFocusedView.postDelayed(() -> {
                if (lastFocusedView != null && lastFocusedView.isShown() && lastFocusedView.isFocusable()) lastFocusedView.requestFocus();
            }, 120);
        }
    }

    /**
     * Play buttons keep their red background at all times. Focus only enlarges them slightly.
     */
    private Button makePlayButton(String text) {
        Button play = new Button(this);
        play.setText(text);
        play.setTextColor(Color.WHITE);
        play.setTextSize(17);
        play.setBackgroundResource(R.drawable.button_red);
        play.setFocusable(true);
        play.setOnFocusChangeListener((v, f) -> {
            v.setScaleX(f ? 1.06f : 1f);
            v.setScaleY(f ? 1.06f : 1f);
        });
        return play;
    }

    /**
     * Adds a horizontally scrolling row with one button per player source. The label is the source
     * name, or "SERVER " plus its index when the name is empty, with a second line of quality and
     * language. For example, an empty name, index 2, "HD" and "ID" give "SERVER 2\nHD • ID".
     */
    private void addPlayers(LinearLayout parent, MediaItem item) {
        TextView heading = Ui.text(this, "SERVER STREAMING", 19, Color.WHITE, true);
        heading.setPadding(0, Ui.dp(this, 22), 0, Ui.dp(this, 10));
        parent.addView(heading);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        ArrayList<Button> buttons = new ArrayList<>();
        Button first = null;
        for (PlayerSource source : item.players) {
            String label = source.name.isEmpty() ? "SERVER " + source.index : source.name;
            String meta = "";
            if (!source.quality.isEmpty()) meta += source.quality;
            if (!source.language.isEmpty()) meta += (meta.isEmpty() ? "" : " • ") + source.language;
            if (!meta.isEmpty()) label += "\n" + meta;
            Button b = new Button(this);
            b.setText(label);
            b.setTextColor(Color.WHITE);
            b.setTextSize(14);
            b.setAllCaps(false);
            b.setBackgroundResource(R.drawable.button_normal);
            b.setFocusable(true);
            b.setPadding(Ui.dp(this, 15), Ui.dp(this, 7), Ui.dp(this, 15), Ui.dp(this, 7));
            b.setOnFocusChangeListener((v, f) -> {
                v.setBackgroundResource(f ? R.drawable.button_red : R.drawable.button_normal);
                v.setScaleX(f ? 1.06f : 1f);
                v.setScaleY(f ? 1.06f : 1f);
            });
            b.setOnClickListener(v -> openPlayer(item, source));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 170), Ui.dp(this, 64));
            lp.setMargins(0, 0, Ui.dp(this, 10), 0);
            row.addView(b, lp);
            buttons.add(b);
            if (first == null) first = b;
        }
        // Key listeners are attached after the row is complete, so each button knows the final
        // count. LEFT and RIGHT move within the row and consume the key. At either end the key is
        // not consumed, so default focus search takes over, as it does for UP and DOWN.
        for (int i = 0; i < buttons.size(); i++) {
            final int idx = i;
            buttons.get(i).setOnKeyListener((v, keyCode, event) -> {
                // Only key-down events move focus. Key-up events pass through untouched.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                int target = -1;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && idx > 0) target = idx - 1;
                else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && idx + 1 < buttons.size()) target = idx + 1;
                if (target >= 0) {
                    buttons.get(target).requestFocus();
                    return true;
                }
                return false;
            });
        }
        hs.addView(row, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        parent.addView(hs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 78)));
    }

    /**
     * Groups episodes by trimmed season text, treating null or blank as "1". The LinkedHashMap
     * keeps seasons in the order they first appear in the list.
     */
    private void addEpisodes(LinearLayout parent, MediaItem item) {
        TextView heading = Ui.text(this, "EPISODE", 21, Color.WHITE, true);
        heading.setPadding(0, Ui.dp(this, 22), 0, Ui.dp(this, 8));
        parent.addView(heading);
        LinkedHashMap<String, List<MediaItem>> grouped = new LinkedHashMap<>();
        for (MediaItem episode : item.episodes) {
            String key = episode.season == null || episode.season.trim().isEmpty() ? "1" : episode.season.trim();
            if (!grouped.containsKey(key)) grouped.put(key, new ArrayList<>());
            grouped.get(key).add(episode);
        }

        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);

        // With several seasons a selector row is built above the grid. With one group, every
        // episode goes straight into the grid and activeSeasonButton is left as it was.
        if (grouped.size() > 1) {
            TextView seasonLabel = Ui.text(this, "PILIH SEASON", 15, 0xFFC8C8D0, true);
            seasonLabel.setPadding(0, 0, 0, Ui.dp(this, 8));
            parent.addView(seasonLabel);
            HorizontalScrollView seasons = new HorizontalScrollView(this);
            seasons.setHorizontalScrollBarEnabled(false);
            LinearLayout seasonRow = new LinearLayout(this);
            seasonRow.setOrientation(LinearLayout.HORIZONTAL);
            seasons.addView(seasonRow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // A one-element array lets the listeners below share and replace the selected button.
            final Button[] selected = new Button[] {null};
            boolean firstSeason = true;
            for (Map.Entry<String, List<MediaItem>> season : grouped.entrySet()) {
                final String seasonName = season.getKey();
                final List<MediaItem> seasonEpisodes = season.getValue();
                Button sb = new Button(this);
                sb.setText("SEASON " + seasonName);
                sb.setTextColor(Color.WHITE);
                sb.setTextSize(14);
                sb.setAllCaps(false);
                sb.setFocusable(true);
                // The first season starts highlighted because its episodes are rendered
                // immediately below.
                sb.setBackgroundResource(firstSeason ? R.drawable.button_red : R.drawable.button_normal);
                sb.setOnFocusChangeListener((v, f) -> {
                    // The selected season keeps its red background when focus leaves it. Only the
                    // others toggle with focus.
                    if (v != selected[0]) v.setBackgroundResource(f ? R.drawable.button_red : R.drawable.button_normal);
                    v.setScaleX(f ? 1.06f : 1f);
                    v.setScaleY(f ? 1.06f : 1f);
                });
                // Moves the highlight to the clicked season and redraws the shared grid with that
                // season's episodes.
                sb.setOnClickListener(v -> {
                    if (selected[0] != null && selected[0] != v) selected[0].setBackgroundResource(R.drawable.button_normal);
                    selected[0] = (Button) v;
                    activeSeasonButton = (Button) v;
                    selected[0].setBackgroundResource(R.drawable.button_red);
                    renderEpisodeGrid(grid, seasonEpisodes);
                });
                sb.setOnKeyListener((v, keyCode, event) -> {
                    // DOWN jumps into the grid's first focusable button. If the grid has none this
                    // returns false, so default navigation applies.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return requestFirstFocusableChild(grid);
                    return false;
                });
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(Ui.dp(this, 150), Ui.dp(this, 48));
                sp.setMargins(0, 0, Ui.dp(this, 10), 0);
                seasonRow.addView(sb, sp);
                // Only the first entry renders the grid and records the selection. The flag stops
                // later seasons from doing so.
                if (firstSeason) {
                    selected[0] = sb;
                    activeSeasonButton = sb;
                    renderEpisodeGrid(grid, seasonEpisodes);
                    firstSeason = false;
                }
            }
            // The label and season row are added to parent before the grid at the end of this
            // method, so they sit above it.
            parent.addView(seasons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 58)));
        } else {
            renderEpisodeGrid(grid, item.episodes);
        }

        parent.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Rebuilds the grid as rows of six equally weighted buttons. For example, 14 episodes produce
     * rows of 6, 6 and 2.
     */
    private void renderEpisodeGrid(LinearLayout grid, List<MediaItem> episodes) {
        grid.removeAllViews();
        final int cols = 6;
        ArrayList<Button> buttons = new ArrayList<>();
        LinearLayout row = null;
        int count = 0;
        for (MediaItem episode : episodes) {
            if (count % cols == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 58)));
            }
            Button b = new Button(this);
            b.setId(View.generateViewId());
            // Uses the episode field if set. Otherwise it parses a number from the title, and
            // failing that uses the 1-based position in this list.
            String epNo = episode.episode.isEmpty() ? episodeNumber(episode.title, count + 1) : episode.episode;
            b.setText("E" + epNo);
            b.setTextColor(Color.WHITE);
            b.setTextSize(15);
            b.setAllCaps(false);
            b.setMaxLines(1);
            b.setBackgroundResource(R.drawable.button_normal);
            b.setFocusable(true);
            b.setOnFocusChangeListener((v, f) -> {
                v.setBackgroundResource(f ? R.drawable.button_red : R.drawable.button_normal);
                v.setScaleX(f ? 1.05f : 1f);
                v.setScaleY(f ? 1.05f : 1f);
            });
            b.setOnClickListener(v -> {
                // Prefers episodeId, else the absolute value of id, so an id of -57 opens episode
                // 57. That opens a new details screen without finishing this one. With no usable
                // id it plays directly from the first source or the URL, and otherwise shows a
                // toast.
                int clickedEpisodeId = episode.episodeId > 0 ? episode.episodeId : Math.abs(episode.id);
                if (clickedEpisodeId > 0) startActivity(new Intent(this, DetailsActivity.class).putExtra("episode_id", clickedEpisodeId));
                else if (!episode.players.isEmpty() || (episode.playerUrl != null && !episode.playerUrl.isEmpty())) openPlayer(episode, episode.players.isEmpty() ? null : episode.players.get(0));
                else Toast.makeText(this, "ID episode tidak tersedia dari server.", Toast.LENGTH_SHORT).show();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1);
            lp.setMargins(0, 0, Ui.dp(this, 8), Ui.dp(this, 8));
            row.addView(b, lp);
            buttons.add(b);
            count++;
        }

        // Grid navigation uses idx % cols as the column. For example, idx 7 is column 1: LEFT goes
        // to 6, UP to 1 and DOWN to 13 if it exists. RIGHT stops at column 5 or the last button.
        // UP from the first row goes to the active season button when there is one.
        for (int i = 0; i < buttons.size(); i++) {
            final int idx = i;
            buttons.get(i).setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                int target = -1;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && idx % cols > 0) target = idx - 1;
                else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && idx % cols < cols - 1 && idx + 1 < buttons.size()) target = idx + 1;
                else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (idx >= cols) target = idx - cols;
                    else if (activeSeasonButton != null) return activeSeasonButton.requestFocus();
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && idx + cols < buttons.size()) target = idx + cols;
                if (target >= 0) {
                    buttons.get(target).requestFocus();
                    return true;
                }
                return false;
            });
        }

        // Pad the last row with empty slots so its buttons keep the same width.
        if (row != null && count % cols != 0) {
            // For example, 14 episodes leave 14 % 6 = 2 buttons in the last row, so 4 spaces are
            // added.
            int missing = cols - (count % cols);
            for (int i = 0; i < missing; i++) {
                Space space = new Space(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1);
                lp.setMargins(0, 0, Ui.dp(this, 8), Ui.dp(this, 8));
                row.addView(space, lp);
            }
        }
    }

    /**
     * Focuses the view itself if it is focusable, visible and enabled. Otherwise it searches its
     * children depth-first and stops at the first child that actually takes focus.
     */
    private void requestFirstFocusable(View view) {
        if (view == null) return;
        if (view.isFocusable() && view.getVisibility() == View.VISIBLE && view.isEnabled()) {
            view.requestFocus();
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (requestFirstFocusableChild(group.getChildAt(i))) return;
            }
        }
    }

    /**
     * Returns true only when requestFocus succeeds. Invisible views and everything under them are
     * skipped.
     */
    private boolean requestFirstFocusableChild(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return false;
        if (view.isFocusable() && view.isEnabled()) return view.requestFocus();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (requestFirstFocusableChild(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * Maps the known type codes to display labels. Unknown codes are returned unchanged and null
     * becomes an empty string.
     */
    private String prettyType(String t) { if (t == null) return ""; if (t.equals("movie")) return "Film"; if (t.equals("series")) return "Serial"; if (t.equals("anime")) return "Anime"; if (t.equals("short_drama")) return "Short Drama"; if (t.equals("episode")) return "Episode"; return t; }
    /**
     * Finds the first case-insensitive "episode", "ep" or "e", optionally followed by one of - . :
     * # and spaces, then captures the digits. For example, "Ep. 12" gives "12". With no match it
     * returns the fallback position.
     */
    private String episodeNumber(String title, int fallback) { if (title != null) { Matcher m = Pattern.compile("(?i)(?:episode|ep|e)\\s*[-.:#]?\\s*(\\d+)").matcher(title); if (m.find()) return m.group(1); } return String.valueOf(fallback); }


    /**
     * Builds a report message with the title, the year and the page link, or a placeholder when
     * there is no link. It URL-encodes the message into a chat link and opens it with ACTION_VIEW.
     * If no app can handle the link, startActivity throws and a toast is shown instead.
     */
    private void reportMovieError(MediaItem item) {
        String link = item.pageUrl == null || item.pageUrl.isEmpty() ? "Tidak tersedia" : item.pageUrl;
        String message = "Halo Admin STREAMHUB, saya ingin melaporkan film/serial error.\n\n"
                + "Judul: " + item.title + "\n"
                + "Tahun: " + (item.year == null ? "" : item.year) + "\n"
                + "Link: " + link + "\n\n"
                + "Masalah: [tuliskan masalah]";
        String url = "https://wa.me/620000000000?text=" + Uri.encode(message);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "Aplikasi/browser untuk membuka WhatsApp tidak tersedia.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Normalizes the item before saving it as last watched. An "episode" without episodeId takes
     * the absolute value of its id, and any positive episodeId forces the type to "episode". This
     * changes the shared MediaItem itself. With a source, its type, URL, name, origin and subtitle
     * are passed on. Without one, the item's playerUrl is sent as an iframe.
     */
    private void openPlayer(MediaItem item, PlayerSource s) {
        if (item != null) {
            if (item.episodeId <= 0 && "episode".equalsIgnoreCase(item.type) && item.id != 0) item.episodeId = Math.abs(item.id);
            if (item.episodeId > 0) item.type = "episode";
        }
        LastWatchedStore.remember(this, item);
        Intent in = new Intent(this, PlayerActivity.class);
        in.putExtra("title", item.title);
        in.putExtra("page_url", item.pageUrl);
        if (s != null) {
            in.putExtra("player_type", s.type);
            in.putExtra("player_name", s.name);
            in.putExtra("player_url", s.playUrl);
            in.putExtra("player_source", s.source);
            in.putExtra("subtitle_url", s.subtitle);
        } else {
            in.putExtra("player_type", "iframe");
            in.putExtra("player_url", item.playerUrl);
        }
        // Read before the player starts, while focus is still on the pressed button, so onResume
        // can return to it.
        lastFocusedView = getCurrentFocus();
        startActivity(in);
    }
    /**
     * shutdownNow interrupts any running load. Any callback it still posts sees destroyed set and
     * does nothing.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        ex.shutdownNow();
        super.onDestroy();
    }
}
