package com.altario.CircularData.p2g.data;

import com.altario.CircularData.p2g.data.enums.MenuEnum;

import lombok.Getter;
import lombok.Setter;

/** A tile of the rewards summary grid: its view id (tile id), icon (count: a drawable id), label, summary and menu entry. */
@Setter
public class MyMixxSummaryItem {
    private int tileId;
    private int position;
    private int count;
    @Getter
    private String label;
    @Getter
    private String summary;
    @Getter
    private MenuEnum category;

    public int getId() {
        return tileId;
    }

    public int getImageResId() {
        return count;
    }
}
