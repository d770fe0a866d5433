package com.altario.p2g.gui.adapters;

import java.util.HashMap;

/**
 * Event attributes for the add-to-list click, filled by the instance initializer.
 */
class ReceiptDetailsAdapter$2$1 extends HashMap {

    final ReceiptDetailsAdapter$2 clickListener;

    {
        put("KeyEventCategory", "Receipt Detail");
        put("KeyEventAction", "Add to List");
        put("KeyEventLabel", "");
        put("KeyEventValue", -1);
    }


    ReceiptDetailsAdapter$2$1(ReceiptDetailsAdapter$2 clickListener) {
        this.clickListener = clickListener;
    }
}
