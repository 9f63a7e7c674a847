package com.garlevel.dua;

import android.app.Activity;
import android.app.ListActivity;

public class Audio452576Test extends TrackListActivityTest {
    @Override
    Class<? extends ListActivity> activity() {
        return Audio452576.class;
    }

    @Override
    String shownAtOnce(String location) {
        return location;
    }

    @Override
    String yearOrGenre() {
        return "Jazz";
    }

    @Override
    String downloadError(Activity activity) {
        return ((Audio452576) activity).errorMessage;
    }
}
