package com.altario.scan.util;

/**
 * PRODUCT_SCAN looks the scanned code up as a product; RAW_SCAN only hands the code back.
 */
public enum ScanTypeEnum {
    PRODUCT_SCAN,
    RAW_SCAN
}
