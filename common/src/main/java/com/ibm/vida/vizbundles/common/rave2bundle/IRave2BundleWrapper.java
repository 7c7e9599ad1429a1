/*
 * Contract for a wrapper around a chart bundle Controller. Through it, callers reach size and
 * bounds, attributes and properties, the data model and its layout, selection, custom formatters,
 * palettes, axis mappings, hit testers, decorators, render callbacks and actions. Rendering takes
 * a properties object together with a notification callback. Elements can be looked up by CSS
 * selector, and named coordinate scales can be fetched.
 */
package com.ibm.vida.vizbundles.common.rave2bundle;

import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.functions.TwoParamValueFunction;
import com.ibm.vida.rave.core.layout.Node;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.action.Action;
import com.ibm.vida.rave.library.framework.Controller;
import com.ibm.vida.rave.library.framework.CoordinateScale;
import com.ibm.vida.rave.library.framework.CustomFormatter;
import com.ibm.vida.vizbundles.common.AxisRole;
import com.ibm.vida.vizbundles.common.groupproperties.AxisProperty;
import com.ibm.vida.vizbundles.common.groupproperties.AxisScaleProperty;
import com.ibm.vipr.renderingservice.api.IInteractivity;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.api.IRSColorStop;
import com.ibm.vipr.renderingservice.api.IRSRenderNotification;
import com.ibm.vipr.renderingservice.data.IRSDataNode;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.util.Bounds;

import java.util.List;

public interface IRave2BundleWrapper {
    void destroy();
    Controller getBundle();
    Bounds getBounds();
    Bounds getSize();
    void setAttribute(String _name, Object _value);
    Rave2BundleDataModel getDataModel();
    boolean hasSelection();
    List<IRSDataPoint> getSelection();
    /**
     * A formatter is registered per Rave2BundleCustomFormatterTarget value, such as an axis side,
     * the labels, the legend or all.
     */
    void setCustomFormatter(Rave2BundleCustomFormatterTarget _target, CustomFormatter _func);
    void removeCustomFormatter(Rave2BundleCustomFormatterTarget _target);
    void render(IRSProperties _props, IRSRenderNotification _cb);
    void setProperty(String _name, Object _value);
    void disableAction(String _name);
    Action getAction(String _name);
    /**
     * Categorical palettes take an ordered list of colors and continuous ones take color stops,
     * each registered under the given id.
     */
    void createCatPalette(String _id, List<IRSColor> _colors);
    void createContPalette(String _id, List<IRSColorStop> _colorStops);
    void mapAxisProperties(AxisRole _role, AxisProperty _props);
    void mapAxisScaleProperties(AxisRole _role, AxisScaleProperty _props);
    /**
     * Hit testers and decorators are named functions: a hit tester maps a data node to a value,
     * and a decorator takes a data node and a layout Node.
     */
    void addHittester(String _name, SingleValueFunction<?, IRSDataNode> _hittestFunc);
    void clearHittesters();
    void addDecorator(String _name, TwoParamValueFunction<?, IRSDataNode, Node> _decorateFunc);
    void addRenderCallback(RunFunction<Selection<?>> _renderCallback);
    IInteractivity getInteractivity();
    Selector getItemsByCssSelector(String _cssSelector);
    void updateDecorations();
    /**
     * Selects the data layout as a DataHandlingEnum value: Tabular, Hierarchical or Stacked.
     */
    void setDataModel(DataHandlingEnum _dataModelType);
    CoordinateScale getCoordinateScale(String _name);
}
