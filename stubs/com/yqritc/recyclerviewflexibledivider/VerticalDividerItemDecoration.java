// Stand-in for the list-divider library's VerticalDividerItemDecoration (not served by any
// registry): the divider right of each item of a horizontal list (see FlexibleDividerDecoration).
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;

public class VerticalDividerItemDecoration extends FlexibleDividerDecoration {

    private VerticalDividerItemDecoration(Builder builder) {
        super(builder, true);
    }

    public static class Builder extends FlexibleDividerDecoration.Builder {

        public Builder(Context context) {
        }

        public VerticalDividerItemDecoration build() {
            return new VerticalDividerItemDecoration(this);
        }
    }
}
