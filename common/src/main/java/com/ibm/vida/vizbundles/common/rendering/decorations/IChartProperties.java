/*
 * Single-method accessor exposing the chart's clip path as a string.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

@FunctionalInterface
public interface IChartProperties {
    String getClipPath();
}
