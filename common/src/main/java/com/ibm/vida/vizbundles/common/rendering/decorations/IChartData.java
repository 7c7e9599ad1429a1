/*
 * Single-method accessor giving decoration code the chart's scales.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

@FunctionalInterface
public interface IChartData {
    IScales getScales();
}
