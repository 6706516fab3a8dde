/*
 * Pairs each of two event types with a category label and a list of event names; each list holds
 * one name, and both public fields are set once by the constructor.
 */
package com.mirivan.ml;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public enum MlEventType {
    SESSION("Usage", CollectionsKt.listOf("AppUse")),
    PAYWALL("PaymentSolicitation", CollectionsKt.listOf("paywall"));

    @NotNull
    public final String category;
    @NotNull
    public final List<String> eventNames;

    private MlEventType(String category, List<String> eventNames) {
        this.category = category;
        this.eventNames = eventNames;
    }
}
