// Small working replacement of the sticky header library (it.carlom.stikkyheader), written from its
// callers: the header view lies over a ListView whose first row starts below it (an empty list header
// as tall as the header); scrolling the list moves the header up with it, down to its minimum height.
package it.carlom.stikkyheader.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

public class StikkyHeaderBuilder {
    private final ListView listView;
    private View header;
    private int minHeight;

    private StikkyHeaderBuilder(ListView listView) {
        this.listView = listView;
    }

    public static StikkyHeaderBuilder stickTo(ListView listView) {
        return new StikkyHeaderBuilder(listView);
    }

    public StikkyHeaderBuilder setHeader(int headerId, ViewGroup root) {
        header = root.findViewById(headerId);
        return this;
    }

    public StikkyHeaderBuilder minHeightHeader(int px) {
        minHeight = px;
        return this;
    }

    public void build() {
        // The list lays out rows after its parent measured the header.
        listView.addHeaderView(new View(listView.getContext()) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                setMeasuredDimension(MeasureSpec.getSize(widthSpec), header.getMeasuredHeight());
            }
        }, null, false);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
                int range = Math.max(0, header.getHeight() - minHeight);
                int scrolled = first == 0 && view.getChildCount() > 0 ? -view.getChildAt(0).getTop() : range;
                header.setTranslationY(-Math.min(scrolled, range));
            }
        });
    }
}
