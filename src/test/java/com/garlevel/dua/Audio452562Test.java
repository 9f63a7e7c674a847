package com.garlevel.dua;

import android.app.Activity;
import android.app.ListActivity;

public class Audio452562Test extends TrackListActivityTest {
    @Override
    Class<? extends ListActivity> activity() {
        return Audio452562.class;
    }

    @Override
    String shownAtOnce(String location) {
        return "File: ";
    }

    @Override
    String yearOrGenre() {
        return "1999";
    }

    @Override
    String downloadError(Activity activity) {
        return ((Audio452562) activity).errorMessage;
    }
}
