package com.altario.p2g.activities;

import com.altario.CircularData.p2g.data.enums.BrowserEnum;

/**
 * The points program page shown to a member without points.
 */
public class ShopThePrintActivity extends BrowserActivity {

    @Override
    protected BrowserEnum getPage() {
        return BrowserEnum.ZERO_YOUR_POINTS_PROGRAM_DETAILS;
    }
}
