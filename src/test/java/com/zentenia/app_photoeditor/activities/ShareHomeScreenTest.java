package com.zentenia.app_photoeditor.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.testing.AppTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J22: the promo home screen, added to AllInOneActivity by a host. */
@RunWith(RobolectricTestRunner.class)
public class ShareHomeScreenTest {

    @Test
    public void sixTilesShowTheirCaptionsAndOpenTheirLinks() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, ShareHomeScreenFragment.newInstance(null, false), "share").commitNow();
        View screen = AppTesting.top(activity).getView();
        String[] captions = activity.getResources().getStringArray(R.array.homescreen_app_captions);
        String[] links = activity.getResources().getStringArray(R.array.homescreen_app_links);
        int[] titles = {R.id.tvAppTitle1, R.id.tvAppTitle2, R.id.tvAppTitle3, R.id.tvAppTitle4, R.id.tvAppTitle5, R.id.tvAppTitle6};
        int[] icons = {R.id.ivAppIcon1, R.id.ivAppIcon2, R.id.ivAppIcon3, R.id.ivAppIcon4, R.id.ivAppIcon5, R.id.ivAppIcon6};
        for (int i = 0; i < 6; i++) {
            assertEquals(captions[i], ((TextView) screen.findViewById(titles[i])).getText().toString());
            screen.findViewById(icons[i]).performClick();
            Intent link = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(links[i], link.getDataString());
        }
    }
}
