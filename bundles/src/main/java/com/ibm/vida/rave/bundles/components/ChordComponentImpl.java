/*
 * Draws a chord diagram. Rows of flow data become a square matrix of source and target cells, a
 * chord layout turns that matrix into group arcs and chords, and the results are joined to three
 * layers under the given root: groups with labels, chords, and ticks. Callers configure the
 * component through chained setters for data, accessors, palettes, geometry and fonts, and execute
 * then redraws everything from that state. Shrinking the width or height sets three flags that
 * change the transition delays: when shrinking, chords move before groups and ticks; when growing,
 * groups and ticks move first and chords after. End and interrupt callbacks clear each flag once
 * every element of its layer has finished, and tick positions and labels are derived per group
 * from the group's value, the largest flow value and the tick settings.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.bundles.utilities.FontPropertyParser;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.graphicUtils.Canvas;
import com.ibm.vida.rave.core.graphicUtils.TextMetrics;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.css.CSSUtil;
import com.ibm.vida.rave.core.layout.chord.ChordData;
import com.ibm.vida.rave.core.layout.chord.ChordLayout;
import com.ibm.vida.rave.core.layout.chord.GroupData;
import com.ibm.vida.rave.core.layout.chord.GroupDataStruct;
import com.ibm.vida.rave.core.layout.chord.MatrixDataStruct;
import com.ibm.vida.rave.core.nativeImpl.graphicUtils.RenderingContext;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.Arc;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.library.bundleData.ChordBundleChordDatum;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every setting in fields set by chained setters that return this, so a whole configuration
 * can be written as one expression before execute runs.
 */
public class ChordComponentImpl extends KeyedBundleComponentImpl<ChordComponentImpl>
{
	/**
	 * Returns a component with all defaults: no data, zero size, tick lines and text shown, a tick
	 * step of 1000 and a label on every fifth tick.
	 */
	public static ChordComponentImpl create()
	{
		return new ChordComponentImpl();
	}
	
    @Override
	public  /*type*/ String type()
	{
		return "ChordComponent";
	}
	
    /**
     * Rebuilds the whole diagram from the current fields in this order: matrix, layout, radii,
     * then groups, labels, chords and ticks. Each join removes exiting elements through a
     * transition, appends new ones at opacity 0 and transitions every element to its new shape.
     */
    @SuppressWarnings("unchecked")
	@Override
	protected void execute(/*selection*/final  Selector root)
	{
		//check if all assessors are set
		if (_chordData == null ||_sourceIdAccessor == null || _targetIdAccessor == null || _sourceValueAccessor == null
				|| _targetValueAccessor == null) {
			// clear the whole drawing;
			root.selectAll("*").remove();
			// Group rows and the group label and color accessors are not required to get past this
			// check; only the chord rows and the four id and value accessors are.
			return;
		}

		
		// find all the id names
		/* array<object> */final ArrayEx<Object>IDs = new ArrayEx<Object>();
		// Collects each distinct id in order of first appearance, source before target within a
		// row, and an id's index in IDs is its row and column in the matrix. Example: rows A→B and
		// B→C give IDs [A, B, C].
		for ( Object row : _chordData) {
			Object id = _sourceIdAccessor.getValue(row);
            if (!IDs.contains(id)) {
                IDs.add(id);
            }
            id = _targetIdAccessor.getValue(row);
            if (!IDs.contains(id)) {
                IDs.add(id);
            }
        }
		
		
		// build the square matrix of all ids
		final int idCount=IDs.size();
		/* array<array<number>> */ArrayEx<List<Object>> matrix=new ArrayEx<List<Object>>();
		final ValueFunction<SceneNode, Object> _groupShapeColor = groupShapeColor();
		final ValueFunction<Object,Object>  _chordShapeColor = chordShapeColor();

		
		
		// Fills every cell with a zero-valued placeholder, so pairs without a row still have a
		// labelled struct for the layout to read.
		for (int i = 0; i < idCount; i++) {
			ArrayEx<Object> temp = new ArrayEx<Object>();
			for (int j = 0; j < idCount; j++) {
				MatrixDataStruct defaultStruct = new MatrixDataStruct();
                defaultStruct.sourceID = IDs.get(i);
                defaultStruct.targetID = IDs.get(j);
                defaultStruct.value = 0d;
                defaultStruct.originalData = null;
                defaultStruct.sourceGroupInfo.label = defaultStruct.sourceID;
                defaultStruct.targetGroupInfo.label = defaultStruct.targetID;
                temp.set(j, defaultStruct);
			}
			matrix.add(temp);
		}
		
		Object sourceLabel = null;
        Object sourceColor = null;
        Object sourceGroupOrigialData = null;
        Object targetLabel = null;
        Object targetColor = null;
        Object targetGroupOriginalData = null;
        maxDataPoint = 0d;
        
		// Each row writes two cells: [source][target] with the source value and [target][source]
		// with the target value, so one row describes flow in both directions. A later row with
		// the same pair, in either order, overwrites the cells an earlier row wrote.
		for( Object d:_chordData){
			sourceLabel = null;
            sourceColor = null;
            sourceGroupOrigialData = null;
            targetLabel = null;
            targetColor = null;
            targetGroupOriginalData = null;

            // When group rows are given, the group label and color accessors are called without a
            // null check, so both must be set along with groupData.
            if (_groupData != null) {
                for ( Object groupDatum : _groupData) {
                	// Matches on the string forms of label and id. The loop does not stop at a
                	// match, so with duplicate labels the last matching group row supplies the
                	// label, color and row.
                	if(ObjectConverter.asString(_groupLabelAccessor.getValue(groupDatum)).equals(ObjectConverter.asString(_sourceIdAccessor.getValue(d)))){
                    	sourceLabel = _groupLabelAccessor.getValue(groupDatum);
                        sourceColor = _groupColorAccessor.getValue(groupDatum);
                        sourceGroupOrigialData = groupDatum;
                    }
                    if(ObjectConverter.asString(_groupLabelAccessor.getValue(groupDatum)).equals(ObjectConverter.asString(_targetIdAccessor.getValue(d)))){
                        targetLabel = _groupLabelAccessor.getValue(groupDatum);
                        targetColor = _groupColorAccessor.getValue(groupDatum);
                        targetGroupOriginalData=groupDatum;
                    }
                }
            }

            // Without a matching group row, the id itself serves as the label, and color and group
            // row stay null.
            if (sourceLabel == null) {
                sourceLabel = _sourceIdAccessor.getValue(d);
            }

            if (targetLabel == null) {
                targetLabel = _targetIdAccessor.getValue(d);
            }
            
            // source to target
            MatrixDataStruct sourceToTargetValueStruct = new MatrixDataStruct();
            sourceToTargetValueStruct.sourceID = _sourceIdAccessor.getValue(d);
            sourceToTargetValueStruct.targetID = _targetIdAccessor.getValue(d);

            sourceToTargetValueStruct.sourceGroupInfo.label = sourceLabel;
            sourceToTargetValueStruct.sourceGroupInfo.color = sourceColor;
            sourceToTargetValueStruct.sourceGroupInfo.groupOriginalData = sourceGroupOrigialData;

            sourceToTargetValueStruct.targetGroupInfo.label = targetLabel;
            sourceToTargetValueStruct.targetGroupInfo.color = targetColor;
            sourceToTargetValueStruct.targetGroupInfo.groupOriginalData = targetGroupOriginalData;

            sourceToTargetValueStruct.value = ObjectConverter.toDouble(_sourceValueAccessor.getValue(d));

            sourceToTargetValueStruct.color = _chordColorAccessor != null ? _chordColorAccessor.getValue(d) : null;
            sourceToTargetValueStruct.originalData = d;

            // Both ids are found because IDs was built from the same accessors over the same rows.
            final int idSource = IDs.indexOf(_sourceIdAccessor.getValue(d));
            final int idTarget = IDs.indexOf(_targetIdAccessor.getValue(d));
            matrix.get(idSource).set(idTarget, sourceToTargetValueStruct);            

            // target to source
            MatrixDataStruct targetToSourceValueStruct = new MatrixDataStruct();
            targetToSourceValueStruct.sourceID = _targetIdAccessor.getValue(d);
            targetToSourceValueStruct.targetID = _sourceIdAccessor.getValue(d);

            // The group info is mirrored: this cell's source group is the row's target, and its
            // target group is the row's source.
            targetToSourceValueStruct.targetGroupInfo.label = sourceLabel;
            targetToSourceValueStruct.targetGroupInfo.color = sourceColor;
            targetToSourceValueStruct.targetGroupInfo.groupOriginalData = sourceGroupOrigialData;

            targetToSourceValueStruct.sourceGroupInfo.label = targetLabel;
            targetToSourceValueStruct.sourceGroupInfo.color = targetColor;
            targetToSourceValueStruct.sourceGroupInfo.groupOriginalData = targetGroupOriginalData;

            targetToSourceValueStruct.color = _chordColorAccessor != null ? _chordColorAccessor.getValue(d) : null;
            targetToSourceValueStruct.value = ObjectConverter.toDouble(_targetValueAccessor.getValue(d));
            targetToSourceValueStruct.originalData = d;
            
            // Tracks the larger of the two directional values over all rows, and groupTicks uses
            // it to set the smallest tick step. Example: a row with values 30 and 70 raises
            // maxDataPoint to at least 70.
            maxDataPoint=Math.max(maxDataPoint, targetToSourceValueStruct.value>sourceToTargetValueStruct.value?targetToSourceValueStruct.value:sourceToTargetValueStruct.value);

            // When source and target ids are the same, idSource equals idTarget and this write
            // replaces the cell just set. Only the target value is then kept for that self-flow.
            matrix.get(idTarget).set(idSource, targetToSourceValueStruct);
            // the layout reads a group's info from the first cell of its row, which may have no flow
            ((MatrixDataStruct)matrix.get(idSource).get(0)).sourceGroupInfo = sourceToTargetValueStruct.sourceGroupInfo;
            ((MatrixDataStruct)matrix.get(idTarget).get(0)).sourceGroupInfo = targetToSourceValueStruct.sourceGroupInfo;

		}
		
        // Cells that are null or Integer count as 0, and all other cells are MatrixDataStruct and
        // give their stored value. Subgroups within each group are sorted in descending order.
        this.chord.padding(0.05).sortSubgroups(Rave.descending).matrix(matrix).value(new SingleValueFunction<Double, Object>() {

            @Override
            public Double getValue(Object data) {
                if( ((data) instanceof Integer) || data == null ) {
                    return 0d;
                }

                return ((MatrixDataStruct)data).value;
            }
        });
        
        
        // The inner radius is 0.41 of the smaller side after removing padding from both sides,
        // unless half the padding reaches the smaller side, in which case padding is ignored.
        // Example: width 400, height 300 and padding 20 give min(360, 260) * 0.41 = 106.6 inner
        // and 117.26 outer; width 100, height 80 and padding 200 give 80 * 0.41 = 32.8.
        if (_padding / 2 >= Math.min(_width, _height)) {
            innerRadius = Math.min(_width, _height) * 0.41;
        } else {
            innerRadius = Math.min(_width - (_padding * 2), _height - (_padding * 2)) * 0.41;
        }
        outerRadius = innerRadius * 1.1;

        // All three layers are translated to the centre of the width and height, shifted by x and
        // y. The group and tick layers both take the layout groups as data.
        Selector shapes = root.select("g.group-elements")
                .attr("transform", "translate(" + (_width / 2 + _x) + "," + (_height / 2 + _y) + ")")
                .selectAll("g.group")
                .data(this.chord.groups.getValue(this.chord).toArray());

        // delete
        Rave.transition((Selection)shapes.exit())
                .attr("opacity", 0)
                .remove();

        // create
        Selector shapesEnter = shapes.enter().append("g").attr("class", "group");
        // New group paths start transparent, so the transition fades them in to the opacity entry
        // of groupsOriginalStyle.
        shapesEnter.append("path").style("fill", _groupShapeColor)
                .style("stroke", _groupShapeColor)
                .attr("class", "groupPath element-shape")
                .attr("opacity", 0);

        // transitions
        final Transition groupTransition = shapes.transition(".groupTransition").select("path")
                .attr("opacity", _groupsOriginalStyle.get("opacity"))
                .style("fill", _groupShapeColor)
                .style("stroke", _groupShapeColor)
                .attr("id", new ValueFunction<Object,Object>() {
                    // The id "group" + index is what each label's textPath points to, so a label
                    // follows the arc with the same index.
                    @Override
                    public Object getValue(Object context, Object data, int index, int groupIndex) {
                        return "group" + index;
                    }
                })                
                .attr("d", (ValueFunction)_arc.innerRadius(this.innerRadius).outerRadius(outerRadius));
        // The counter is held in a one-element array so the anonymous callbacks can decrement it.
        // It starts at the number of group elements, and the flag is cleared when it reaches zero.
        final int groupsArraySize = shapes.size();
        final int counter[] = {groupsArraySize};
        
        // Staggers groups across the first half of the duration; while shrinking, the whole
        // sequence moves to the second half so the chords can shrink first. Example: duration 1000
        // and 4 groups give index 2 a delay of 250, or 750 while shrinking.
        groupTransition.delay(new ValueFunction<SceneNode,Double>() {
                    @Override
                    @SwiftMethodOverload(skipParameters = 1)
                    public Double getValue(SceneNode context, Object data, int index, int groupIndex) {
                        if (groupsShinkingResizeFlag) {
                            return index * ((groupTransition.duration() * 0.5) / groupsArraySize) + groupTransition.duration() * 0.5;
                        } else {
                            return index * ((groupTransition.duration() * 0.5) / groupsArraySize);
                        }
                    }
                });

        // End and interrupt are both counted, so a cancelled transition still lets the flag reset.
        // Clearing happens only on the last of groupsArraySize events.
        groupTransition.each("end", new RunFunction<SceneNode>() {

            @Override
            public Object run(SceneNode context, Object... args) {
                counter[0] = counter[0] - 1;
                if (counter[0] == 0) {
                    groupsShinkingResizeFlag = false;
                }
                return null;
            }
        });

        // Same countdown as the end handler; both handlers share counter.
        groupTransition.each("interrupt", new RunFunction<SceneNode>() {

            @Override
            public Object run(SceneNode context, Object... args) {
                counter[0] = counter[0] - 1;
                if (counter[0] == 0) {
                    groupsShinkingResizeFlag = false;
                }
                return null;
            }
        });

        // Labels start 6 units along their arc and are shifted by dy 12. They start hidden with
        // empty text and get their text and visibility from the transition below.
        shapesEnter.append("text").attr("class", "element-label").attr("x", XOFFSET_VALUE).attr("dy", 12).append("textPath")
                .attr("xlink:href", new ValueFunction<Object,Object>() {
                    @Override
                    public Object getValue(Object context, Object data, int index, int groupIndex) {
                        return "#group" + index;
                    }
                }).attr("opacity", 0).text("");

        final Transition groupTextTransition = shapes.transition(".groupsTextTransition").select("textPath")
                .attr("opacity", new ValueFunction<Object,Object>() {
                    
                    @Override
                    public Object getValue(Object context, Object data, int index, int groupIndex) {
                        // A label is shown only if it fits: the arc length at the outer radius,
                        // less the start offset, must exceed the measured text width, and the band
                        // between the radii must be taller than the font size. Example: outer
                        // radius 117.26, a span of 0.5 rad, 40-unit text and a 12px font give
                        // 52.63 > 40 but 10.66 < 12, so opacity is 0.
                        double computeWidth = outerRadius * (((GroupData)data).endAngle - ((GroupData)data).startAngle) - XOFFSET_VALUE;
                        
                        // Width is measured with the node's computed CSS font shorthand, and
                        // height comes from the computed font-size converted to pixels by the
                        // node.
                        OMap<String,String> map = ((SceneNode)context).getComputedStyles();
                        String font = ObjectConverter.toString(map.get("font"));
                        double fontHeight = ((SceneNode)context).getSizePx(CSSUtil.parseSize(map.get("font-size")));                        
                        double arcHeight = outerRadius - innerRadius;                      
                        double w = calculateTextWidth(ObjectConverter.toString(((GroupDataStruct)((GroupData)data).datum).label), font);           
                        
                        return computeWidth > w && arcHeight > fontHeight ? 1 : 0;
                    }
                })
                .text(new ValueFunction<Object,Object>() {
                    @Override
                    public Object getValue(Object context, Object data, int index, int groupIndex) {
                        return ((GroupDataStruct)((GroupData)data).datum).label;
                    }
                });

        // The field starts as an empty map, so this branch runs by default, and the style is set
        // at once rather than through the transition.
        if( _labelFontStyle != null ) {
            shapes.selectAll(".element-label").style(_labelFontStyle);
        }

        // The base label delay is the group stagger: growing doubles it to spread labels over the
        // full duration, and shrinking averages it with half the duration. Example: duration 1000,
        // 4 groups and index 2 give a base of 250, so 500 when growing or 375 when shrinking.
        groupTextTransition.delay(new ValueFunction<SceneNode,Object>() {
            @Override
            @SwiftMethodOverload(skipParameters = 1)
            public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
                double value = index * ((groupTextTransition.duration() * 0.5) / groupsArraySize);
                if (groupsShinkingResizeFlag) {
                    return (value + groupTextTransition.duration() * 0.5) / 2;
                } else {
                    return value * 2;
                }
            }
        });
        
        // Chords drawing
        List<ChordData> chordsArray = this.chord.chords.getValue(this.chord);
        // Each layout chord is wrapped with its original row, so chord elements carry both the
        // geometry and the row they came from.
        List<ChordBundleChordDatum> chordBundleDatums = new ArrayList<ChordBundleChordDatum>();
        for(ChordData chord: chordsArray){
            ChordBundleChordDatum datum = new ChordBundleChordDatum();
            datum.setChordData(chord);
            datum.setChordOriginalData(chord.originalData);
            chordBundleDatums.add(datum);
        }
        
        Selector chords = root.select("g.chord-elements")
                .attr("transform", "translate(" + (_width / 2 + _x) + "," + (_height / 2 + _y) + ")")
                .selectAll("path")
                .data(chordBundleDatums.toArray());

        // delete
        Rave.transition((Selection)chords.exit())
                .attr("opacity", 0)
                .remove();

        // create
        chords.enter().append("path").attr("class", "chord element-shape")
                    .style("fill", _chordShapeColor)
                    .style("stroke", (Object)null)
                    .attr("opacity", 0);

        // Chord ends are drawn a third of the band width inside the inner radius; for example,
        // inner 100 and outer 110 give a radius of 96.67. The accessor unwraps the ChordData held
        // by each datum for the generator.
        Transition chordTransition = chords.transition(".chordTransition")
                .attr("d", (ValueFunction<SceneNode,Object>)
                        (Rave.svg.chord().setDataAccessor(new SingleValueFunction<Object,Object>(){
                            @Override
                            public Object getValue(Object data) {
                                return ((ChordBundleChordDatum)data).getChordData();
                            }}).radius(innerRadius - (this.outerRadius - innerRadius) / 3))
                        )
                .style("fill", _chordShapeColor).style("stroke", (Object)null).attr("opacity", _chordsOriginalStyle.get("opacity"));

        // Chord delays mirror the group delays. While shrinking, chords start at once and groups
        // wait half the duration; while growing, chords wait half the duration after the groups.
        final int chordsArraySize = chords.size();
        final int counter2[] = {chordsArraySize};
        chordTransition.delay(new ValueFunction<SceneNode,Double>() {
                        @Override
                        @SwiftMethodOverload(skipParameters = 1)
                        public Double getValue(SceneNode context, Object data, int index, int groupIndex) {
                            if (chordsShinkingResizeFlag) {
                                return index * ((chordTransition.duration() * 0.5) / chordsArraySize);
                            } else {
                                return index * ((chordTransition.duration() * 0.5) / chordsArraySize) + chordTransition.duration() * 0.5;
                            }
                        }
                    });
        
        // Same countdown scheme as the groups, over counter2 and the chords flag.
        chordTransition.each("end", new RunFunction<SceneNode>() {
            @Override
            public Object run(SceneNode context, Object... args) {
                counter2[0] = counter2[0] - 1;
                if (counter2[0] == 0) {
                    chordsShinkingResizeFlag = false;
                }

                return null;
            }
        });

        chordTransition.each("interrupt", new RunFunction<SceneNode>() {

            @Override
            public Object run(SceneNode context, Object... args) {
                counter2[0] = counter2[0] - 1;
                if (counter2[0] == 0) {
                    chordsShinkingResizeFlag = false;
                }

                return null;
            }
        });
        
        //transition Ticks
        Selector tickGroups = root.select("g.tick-elements").attr("transform", "translate(" + (_width / 2 + _x) + "," + (_height / 2 + _y) + ")")
                .selectAll(".groupTicks").data(this.chord.groups.getValue(this.chord).toArray());

        Rave.transition((Selection)tickGroups.exit()).remove();
        tickGroups.enter().append("g").attr("class", "groupTicks");

        // The data function runs once per tick group and returns that group's tick structs, so
        // ticks are nested one level under their group.
        Selector ticks = tickGroups.selectAll(".tick").data(groupTicks());
        Rave.transition((Selection)ticks.exit()).remove();
        Selector ticksEnter = ticks.enter().append("g").attr("class", "tick");

        final int ticksArraySize = ticks.size();
        final int counter3[] = {ticksArraySize};
        
        // Rotates by the tick angle shifted by -90 degrees, so angle 0 points up, then moves out
        // to the outer radius. Example: angle π/2 gives rotate(0)translate(outerRadius,0), a tick
        // on the positive x axis.
        Transition ticksTransition = ticks.transition(".tickTransition").attr("transform", new ValueFunction<Object,Object>() {
            @Override
            public Object getValue(Object context, Object data, int index, int groupIndex) {
                return "rotate(" + (((DataStruct)data).angel * 180 / Math.PI - 90) + ")" + "translate(" + outerRadius + "," + 0 + ")";
            }
        });

        // Ticks wait a full duration while shrinking, after the groups, and otherwise move at
        // once.
        ticksTransition.delay(new ValueFunction<SceneNode,Double>() {
                    @Override
                    @SwiftMethodOverload(skipParameters = 1)
                    public Double getValue(SceneNode context, Object data, int index, int groupIndex) {
                        if (ticksShinkingResizeFlag) {
                            return ticksTransition.duration();
                        } else {
                            return 0d;
                        }
                    }
                });
        
        ticksTransition.each("end",new RunFunction<SceneNode>() {

            @Override
            public Object run(SceneNode context, Object... args) {
                counter3[0] = counter3[0] - 1;
                if (counter3[0] == 0) {
                    ticksShinkingResizeFlag = false;
                }    
                
                return null;
            }
            
        });
        
        ticksTransition.each("interrupt",new RunFunction<SceneNode>() {

            @Override
            public Object run(SceneNode context, Object... args) {
                counter3[0] = counter3[0] - 1;
                if (counter3[0] == 0) {
                    ticksShinkingResizeFlag = false;
                }    
                
                return null;
            }
            
        });

        // New ticks get a line. When no tick holds a line, as after lines were turned off and back
        // on, every tick gets one, and the transition then draws a short black stroke from x 1 to
        // x 5 along the tick's direction.
        if (displayTickLines) {
            ticksEnter.append("line");
            if (ticks.selectAll("line").size() == 0) {
                ticks.append("line");
            }

            Rave.transition((Selection)ticks).select("line")
                    .attr("x1", 1)
                    .attr("y1", 0)
                    .attr("x2", 5)
                    .attr("y2", 0)
                    .style("stroke", "#000");
        } else {
            // With lines off, existing lines are dropped, so the toggle takes effect on the next
            // execute.
            ticks.selectAll("line").remove();
        }

        // Same scheme as the lines: new ticks get text, every tick gets text when none has any,
        // and turning text off removes it.
        if (displayTickText) {
            ticksEnter.append("text");
            if (ticks.selectAll("text").size() == 0) {
                ticks.append("text");
            }
            Rave.transition((Selection)ticks).select("text")
                    .attr("x", 8)
                    .attr("dy", ".35em")
                    .attr("transform", new ValueFunction<Object,Object>() {
                        @Override
                        public Object getValue(Object context, Object data, int index, int groupIndex) {
                            // Labels past angle π, on the left half, are flipped 180 degrees with
                            // a 16-unit shift and anchored at their end so they read upright.
                            return ((DataStruct)data).angel > Math.PI ? "rotate(180)translate(-16)" : null;
                        }
                    })
                    .style("text-anchor", new ValueFunction<Object,Object>() {
                        @Override
                        public Object getValue(Object context, Object data, int index, int groupIndex) {
                            return ((DataStruct)data).angel > Math.PI ? "end" : null;
                        }
                    })
                    .text(new ValueFunction<Object,Object>() {
                        @Override
                        public Object getValue(Object context, Object data, int index, int groupIndex) {
                            return ((DataStruct)data).label;
                        }
                    });

            // The tick font map also starts empty rather than null, so by default it is applied to
            // every tick text at once.
            if( _tickFontStyle != null ) {
                ticks.selectAll("text").style(_tickFontStyle);
            }
        } else {
            ticks.selectAll("text").remove();
        }
    }
	
	//tick
    private final ValueFunction<Object, Object[]> groupTicks() {
        // Returns a data function that, for one layout group, lists ticks from 0 toward the
        // group's value in fixed steps, each with its angle and an optional label.
        return new ValueFunction<Object, Object[]>() {

            @Override
            public Object[] getValue(Object context, Object data, int index, int groupIndex) {
                /* double */ final Double groupValue = ((GroupData)data).value;
                /* double */ final Double k = (((GroupData)data).endAngle - ((GroupData)data).startAngle) / groupValue;
                // k is radians per unit of value, so a value v sits at startAngle + v * k, and the
                // group's full value would reach its endAngle.
                final /* number[] */GroupData data2 = (GroupData)data;
                /* number */ Double start = 0d;
                // The step is tickStepAdjuster unless it falls below a tenth of maxDataPoint
                // rounded up at its leading digit; in that case the rounded tenth is used.
                // Example: maxDataPoint 4321 rounds to 5000, the floor is 500, and the default
                // 1000 is kept.
                double minStepAdjuster = (goodNumberRounder(maxDataPoint) * 0.1);
                final Object /* number */ step = (_tickStepAdjuster < minStepAdjuster) ? Math.round(minStepAdjuster) : _tickStepAdjuster;

                return Rave.range(start, groupValue, step)
                    .map( new ArrayEx.ArrayValueFunction<Number, DataStruct>() {                        

                        @Override
                        public DataStruct getValue(Number v, int i, ArrayEx<Number> array) {
                            DataStruct struct = new DataStruct();
                            // Example: a group value of 3500 over 1.4 rad gives k = 0.0004, so
                            // with step 1000 the ticks sit at 0, 1000, 2000 and 3000, that is, at
                            // startAngle plus 0, 0.4, 0.8 and 1.2.
                            struct.angel = ObjectConverter.toDouble(v) * k + data2.startAngle;

                            // Only every tickTextFrequencyAdjuster-th tick, starting with the
                            // first, gets a label: the value divided by tickValueDivider, followed
                            // by the suffix. With the default 5, ticks 0, 5, 10 and so on are
                            // labelled, and the rest stay null.
                            struct.label = (i % _tickTextFrequencyAdjuster != 0) ?
                                                null : (ObjectConverter.toDouble(v)/_tickValueDivider) +
                                                _tickSuffixModifier;
                            
                            return struct;
                        }
                    })
                    .toArray();
            }
        };
    }
    
    /**
     * Data struct to hold the ticks data
     * 
     */
    private static class DataStruct {
        /**
         * Tick label text, or null for an unlabelled tick.
         */
        private String label;
        /**
         * Tick angle in radians, on the same scale as the layout's group angles.
         */
        private double angel;
    }
    
    //round number to next tick near
    private double goodNumberRounder(Double aNumber){
        // Rounds up at the leading digit: it truncates to an int, divides by 10 to the power of
        // the digit count minus one, takes the ceiling and multiplies back. Example: 4321 gives
        // divider 1000 and result 5000; any value below 1 gives 0, so the configured tick step is
        // used.
        int inputNumber=aNumber.intValue();
        String numberString=ObjectConverter.toString(inputNumber);
        double length=(double)numberString.length()-1;
        double divider=Math.pow(10, length);
        return Math.ceil((double)inputNumber/divider)*divider;
           
    }
    
    //steps control for ticks
    private Double _tickStepAdjuster = 1000d;
    
    /**
     * Requested spacing between ticks in value units; groupTicks raises it to the floor derived
     * from maxDataPoint when it is smaller.
     */
    public ChordComponentImpl tickStepAdjuster(Double adjuster) {
        _tickStepAdjuster = adjuster;
        return this;
    }
    
    //tick texts receding number.
    private Double _tickTextFrequencyAdjuster=5d;
    /**
     * A value n labels ticks 0, n, 2n and so on. The modulus is taken in double arithmetic, so 0
     * yields NaN and no tick is labelled.
     */
    public ChordComponentImpl tickTextFrequencyAdjuster(Double adjuster){
        _tickTextFrequencyAdjuster=adjuster;
        return this;
    }
    
    //tick text suffix.
    private String _tickSuffixModifier = "";
    /**
     * Appended after the divided tick value in each label, such as a unit.
     */
    public ChordComponentImpl tickSuffixModifier(String modifier){
        _tickSuffixModifier=modifier;
        return this;
    }
    
    //tick text value divider;
    private Double _tickValueDivider=1.0;
    /**
     * Tick values are divided by this before being shown; for example, 1000 shows thousands.
     */
    public ChordComponentImpl tickValueDivider(Double divider){
        _tickValueDivider=divider;
        return this;
    }
    
	/**
	 * Chord rows; each row gives one flow pair through the id and value accessors.
	 */
	private Object[] _chordData = null;  
	/**
	 * Optional group rows, matched to ids by label to supply each group's label, color and row.
	 */
	private Object[] _groupData = null;
	private SingleValueFunction<Object,Object> _groupColorAccessor = null;
	private SingleValueFunction<Object,Object> _groupLabelAccessor = null;
	private SingleValueFunction<Object,Object> _sourceIdAccessor = null;
	private SingleValueFunction<Object,Object> _targetIdAccessor = null;
	/**
	 * Reads each row's value for the source-to-target cell.
	 */
	private SingleValueFunction<Object,Object> _sourceValueAccessor = null;
	/**
	 * Reads each row's value for the target-to-source cell.
	 */
	private SingleValueFunction<Object,Object> _targetValueAccessor = null;
	/**
	 * Optional. When set, chords are colored from its value through the chord palette instead of
	 * by group.
	 */
	private SingleValueFunction<Object,Object> _chordColorAccessor = null;

    /**
     * Layout box; the diagram is centred at x + width / 2, y + height / 2.
     */
    private double _width = 0d;
    private double _height = 0d;
    private double _padding = 0d;
    private double _x = 0d;
    private double _y = 0d;

	public ChordComponentImpl chordData(Object[] chordData)
	{
		_chordData = chordData;
		return this;
	}
	
	public ChordComponentImpl groupData(Object[] groupData)
	{
		_groupData = groupData;
		return this;
	}

	public ChordComponentImpl groupColorAccessor(SingleValueFunction<Object,Object> groupColorAccessor)
	{
		_groupColorAccessor = groupColorAccessor;
		return this;
	}
	
	public ChordComponentImpl groupLabelAccessor(SingleValueFunction<Object,Object> groupLabelAccessor)
	{
		_groupLabelAccessor = groupLabelAccessor;
		return this;
	}
	
	public ChordComponentImpl setSourceIdAccessor(SingleValueFunction<Object,Object> sourceIdAccessor)
	{
		_sourceIdAccessor = sourceIdAccessor;
		return this;
	}
	
	public ChordComponentImpl setTargetIdAccessor(SingleValueFunction<Object,Object> targetIdAccessor)
	{
		_targetIdAccessor = targetIdAccessor;
		return this;
	}
	
	public ChordComponentImpl setSourceValueAccessor(SingleValueFunction<Object,Object> sourceValueAccessor)
	{
		_sourceValueAccessor = sourceValueAccessor;
		return this;
	}
	
	public ChordComponentImpl setTargetValueAccessor(SingleValueFunction<Object,Object> targetValueAccessor)
	{
		_targetValueAccessor = targetValueAccessor;
		return this;
	}
	
	public ChordComponentImpl setChordColorAccessor(SingleValueFunction<Object,Object> chordColorAccessor)
	{
		_chordColorAccessor = chordColorAccessor;
		return this;
	}
	
    //chord color palette
	private Palette _chordsColorPalette;
	/**
	 * Read only when a chord color accessor is set.
	 */
	public ChordComponentImpl chordsColorPalette(Palette chordscolorPalette){
	    _chordsColorPalette = chordscolorPalette;
	    return this;
	}

   //group color palette
    private Palette _groupsColorPalette;
    /**
     * Colors groups, and also chords when no chord color accessor is set.
     */
    public ChordComponentImpl groupsColorPalette(Palette groupsColorPalette){
        _groupsColorPalette = groupsColorPalette;
        return this;
    }
	
    public ChordComponentImpl x(double x){
        _x = x;
        return this;
    }
    
    public ChordComponentImpl y(double y){
        _y = y;
        return this;
    }

    /**
     * Subtracted twice from width and from height when sizing the radius in execute.
     */
    public ChordComponentImpl padding(double padding){
        _padding = padding;
        return this;
    }
    
    // if width or height decreased chords and groups will start shrinking
    public ChordComponentImpl width(double width) {
        // Only a decrease sets the flags. They are cleared by the transition countdowns in
        // execute, never here.
        if (width < _width) {
            chordsShinkingResizeFlag = true;
            groupsShinkingResizeFlag = true;
            ticksShinkingResizeFlag = true;
        }
        _width = width;
        return this;
    }
    
    // if width or height decreased chords and groups will start shrinking
    public ChordComponentImpl height(double height) {
        if (height < _height) {
            chordsShinkingResizeFlag = true;
            groupsShinkingResizeFlag = true;
            ticksShinkingResizeFlag = true;
        }

        _height = height;
        return this;
    }

	//private Chord
    private ChordLayout chord = Rave.layout.chord();
	//private Arc
	private Arc _arc = Rave.svg.arc();
    /**
     * Set by width or height when either decreases and read by the delay functions in execute.
     * Each flag is cleared once all elements of its layer finish or are interrupted.
     */
    private boolean chordsShinkingResizeFlag = false;
    private boolean groupsShinkingResizeFlag = false;
    protected boolean ticksShinkingResizeFlag;    
    

    private DataSet _groupDataSet = null;

	 
    /**
     * Computed by execute from size and padding. outerRadius is always 1.1 times innerRadius, and
     * label fit, arcs, ticks and chord radius all depend on both.
     */
    private double innerRadius = 0d;
    private double outerRadius = 0d;
    
    /**
     * When turned off, execute removes existing tick lines or tick text.
     */
    private boolean displayTickLines = true;
    private boolean displayTickText = true;

    public ChordComponentImpl enableTickLines(boolean enabled) {
        this.displayTickLines = enabled;
        return this;
    }

    public ChordComponentImpl enableTickText(boolean enabled) {
        this.displayTickText = enabled;
        return this;
    }

    /**
     * What the group palette reads for a group: its row, else (no group rows, the palette keyed by labels) its label;
     * null for a group that has no row among the group rows.
     */
    private Object groupColorDatum(GroupDataStruct groupInfo) {
        // An empty groupData array counts as no group rows, so a group without a row returns its
        // label.
        if (groupInfo.groupOriginalData != null || _groupData != null && _groupData.length > 0) {
            return groupInfo.groupOriginalData;
        }
        return groupInfo.label;
    }

	/**
	 * color elements based on the color data set
	 */
    private final ValueFunction<SceneNode, Object> groupShapeColor() {
        final ChordComponentImpl self = this;
        return new ValueFunction<SceneNode, Object>() {
            @Override
            public Object getValue(SceneNode context, Object d, int index, int groupIndex) {

                GroupData groupDatum = (GroupData)d;
                Object v = self.groupColorDatum((GroupDataStruct)groupDatum.datum);
                // A null datum gives a null fill and stroke instead of a palette color.
                if (v == null) 
                {
                    return null;
                }
                return self._groupsColorPalette.getValue(null, v, 0, 0);
            }
        };
    }
	
    private final ValueFunction<Object, Object> chordShapeColor() {
        final ChordComponentImpl self = this;
        return new ValueFunction<Object, Object>() {
            @Override
            public Object getValue(Object context, Object d, int index, int groupIndex) {

                ChordData data = ((ChordBundleChordDatum)d).getChordData(); 

                // Without a chord color accessor, a chord takes the group color of the target
                // group recorded in its source end's cell. With one, that value is replaced by the
                // row's chord color and looked up in the chord palette.
                Object v = self.groupColorDatum(((MatrixDataStruct)data.source.datum).targetGroupInfo);
                if (self._chordColorAccessor != null) {
                    v = ((MatrixDataStruct)data.source.datum).color;
                    return self._chordsColorPalette.getValue(null, v, 0, 0);
                } else {
                    return self._groupsColorPalette.getValue(null, v, 0, 0);
                }
            }
        };
    }
	
	public ChordComponentImpl groupDataSet(DataSet groupDataSet) {
		this._groupDataSet = groupDataSet;
		return this;
	}
    
    /**
     * Only the opacity entry is read, as each chord's final opacity in the transition.
     */
    private OMap<String,Object> _chordsOriginalStyle = new OMap<String,Object>();
    public ChordComponentImpl chordsOriginalStyle(OMap<String,Object> chordsoriginalstyle)
    {
        this._chordsOriginalStyle =  chordsoriginalstyle;
        return this;
    }    

    /**
     * Only the opacity entry is read, as each group path's final opacity in the transition.
     */
    private OMap<String,Object> _groupsOriginalStyle = new OMap<String,Object>();
    public ChordComponentImpl groupsOriginalStyle(OMap<String,Object> groupsoriginalstyle)
    {
        this._groupsOriginalStyle =  groupsoriginalstyle;
        return this;
    } 
    
    private OMap<String,Object> _tickFontStyle = new OMap<String,Object>();
    private OMap<String,Object> _labelFontStyle = new OMap<String,Object>();
    
    /**
     * Parses a CSS font shorthand into a style map applied to tick text.
     */
    public ChordComponentImpl tickFont(String fontStyle) {
        _tickFontStyle = FontPropertyParser.parseCSSFont(fontStyle);
        return this;
    }

    /**
     * Parses a CSS font shorthand into a style map applied to group labels.
     */
    public ChordComponentImpl labelFont(String fontStyle) {
        _labelFontStyle = FontPropertyParser.parseCSSFont(fontStyle);
        return this;
    }
    
    /**
     * Largest directional flow value from the last execute, reset to 0 at the start of each matrix
     * build.
     */
    private double maxDataPoint = 0d;
    
    /**
     * Start offset of each label along its arc, also subtracted from the arc length when testing
     * whether a label fits.
     */
    private static final int XOFFSET_VALUE = 6;
    private Double calculateTextWidth(String text, String font) {

        // A new 200 by 200 canvas is created on every call, used only for a 2d context whose
        // measureText applies the given font.
        Canvas canvas = Rave.canvas.create(200, 200);
        RenderingContext context = canvas.getContext("2d");

        context.font = font;
        
        TextMetrics metrics = context.measureText(text);
        double width = metrics.width;
        
        return width;
    }     
    
}
