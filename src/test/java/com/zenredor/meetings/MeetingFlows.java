package com.zenredor.meetings;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.meetings.CreateMeetingFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.testing.ShadowAppUpdateManagerFactory;
import com.zenredor.util.adapters.MeetingsListAdapter;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubs.backend.BackendServer;

/** Meetings, schedule and program jobs from the app's start; one class per job (a signed-in main screen keeps working after its test). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppUpdateManagerFactory.class)
public abstract class MeetingFlows {
    static BackendServer backend;
    private static final OkHttpClient HTTP = new OkHttpClient();

    @BeforeClass
    public static void backend() {
        backend = AppHost.backend();
    }

    static MainFragmentActivity signInAsAnna() {
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");
        AppHost.settle(2000);
        return main;
    }

    /** The fragment the main screen shows on top (the last one added). */
    static Fragment top(MainFragmentActivity main) {
        List<Fragment> all = main.getSupportFragmentManager().getFragments();
        return all.get(all.size() - 1);
    }

    /** The request screen for a person, opened from their profile's meet button, loaded. */
    static View requestForm(MainFragmentActivity main, long thingId) {
        MainFragmentActivity.showSimpleProfileDialogFromRight(thingId);
        view(main.getWindow().getDecorView(), R.id.card_icons_meet_btn).performClick();
        until(() -> top(main) instanceof CreateMeetingFragment);
        View form = top(main).getView();
        until(() -> form.findViewById(R.id.meeting_limit_count).getVisibility() == View.VISIBLE
                && form.findViewById(R.id.fragment_create_meeting_loading_fl).getVisibility() == View.GONE);
        return form;
    }

    /** Opens an option row's dialog (date, time, location), picks the given entry and answers how many it offered. */
    static int pick(View form, int row, int position) {
        form.findViewById(row).performClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.meeting_options_lv);
        int count = options.getAdapter().getCount();
        options.performItemClick(null, position, position);
        AppHost.settle(300);
        return count;
    }

    /** The titles of the schedule rows a list shows, in order. */
    static List<String> scheduleTitles(RecyclerView list) {
        MeetingsListAdapter adapter = (MeetingsListAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).getTitle());
        }
        return titles;
    }

    /** The row of the schedule item with this title, scrolled into view. */
    static View scheduleRow(RecyclerView list, String title) {
        int position = scheduleTitles(list).indexOf(title);
        list.scrollToPosition(position);
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a bottom tab and waits for the view its page shows. */
    static <T extends View> T tab(MainFragmentActivity main, int tab, int shown) {
        // The main screen may still swap its pager's adapter after sign-in (back to the first page): click again until shown.
        View screen = main.getWindow().getDecorView();
        until(() -> {
            screen.findViewById(tab).performClick();
            AppHost.settle(1000);
            return screen.findViewById(shown) != null && screen.findViewById(shown).isShown();
        });
        return screen.findViewById(shown);
    }

    /** Waits (at most 20 s, the looper running) for a view to appear under root. */
    static <T extends View> T view(View root, int id) {
        until(() -> root.findViewById(id) != null);
        return root.findViewById(id);
    }

    /** Runs the looper until the condition holds (at most 20 s); the caller asserts afterwards. */
    static void until(Callable<Boolean> condition) {
        AppHost.settle(250);
        AppHost.until(20000, () -> {
            try {
                return Boolean.TRUE.equals(condition.call());
            } catch (Exception notYet) {
                return false;
            }
        });
    }

    /** Another user's session on the stand-in, as their own app would hold it. */
    static String tokenOf(String email, String password) throws IOException {
        String basic = Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8));
        Request request = new Request.Builder().url(backend.baseUrl() + "1/user/account/login")
                .header("Authorization", "app-authorization-key, Basic " + basic)
                .post(RequestBody.create("{}", MediaType.get("application/json"))).build();
        return call(request, null).getAsJsonObject().get("user_token").getAsString();
    }

    /** A request to the stand-in as the given user; answers its data. */
    static JsonElement api(String token, String method, String path, String json) throws IOException {
        Request.Builder b = new Request.Builder().url(backend.baseUrl() + "1/" + path).header("X-Authorization", token);
        b.method(method, json == null ? null : RequestBody.create(json, MediaType.get("application/json")));
        return call(b.build(), token);
    }

    private static JsonElement call(Request request, String token) throws IOException {
        try (Response response = HTTP.newCall(request).execute()) {
            String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException(response.code() + " " + body);
            }
            return JsonParser.parseString(body).getAsJsonObject().get("data");
        }
    }
}
