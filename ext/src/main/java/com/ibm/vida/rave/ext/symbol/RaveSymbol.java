/*
 * Registers named SVG path generators with Rave.svg the first time init() runs in the current Rave
 * context. A RegistrationStatus object stored in the context data under a fixed key remembers the
 * outcome, so later calls return at once. Each generator scales its shape by the square root of
 * size and returns path data centred on the origin. The registered flag is the AND of every
 * symbolCreator result, so if any registration reports false, the next init() registers all of
 * them again.
 */
package com.ibm.vida.rave.ext.symbol;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.core.svg.SymbolCreator;

public final class RaveSymbol {
    
    /**
     * Names the shapes are registered under; RECTANLGE and HORIZONTAL_RECTANGLE map to the same
     * creator instance.
     */
    public static final String RECTANLGE = "rectangle";
    
    public static final String HORIZONTAL_RECTANGLE = "horizontal-rectangle";
    
    public static final String VERTICAL_RECTANGLE = "vertical-rectangle";
    
    public static final String TRIANGLE_LEFT = "triangle-left";
    
    public static final String TRIANGLE_RIGHT = "triangle-right";
    
    public static final String STAR = "star";
    
    public static final String DONUT = "donut";
    
    public static final String DONUTPLUS = "donutPlus";
    
    public static final String PENTAGON = "pentagon";
    
    /**
     * Key under which each Rave context keeps its own registration holder.
     */
    @InlineStringConstant
    private static final String EXTENSION_REGISTRATION_STATUS_KEY = "RAVESYMBOL_EXTENSION_REGISTRATION_STATUS_KEY";
    
    /**
     * Mutable holder, so the flag can be updated after the object is stored in the context.
     */
    private static class RegistrationStatus {
        boolean registered = false;
    }
    
    /**
     * The first call in a context creates and stores an unregistered holder; later calls return
     * that same object.
     */
    private static RegistrationStatus getRegistrationStatus(){
        RegistrationStatus registrationStatus = (RegistrationStatus)RaveContextManager.INSTANCE.getRaveContext().getData(EXTENSION_REGISTRATION_STATUS_KEY);
        if(registrationStatus==null) {
            registrationStatus = new RegistrationStatus();
            RaveContextManager.INSTANCE.getRaveContext().putData(EXTENSION_REGISTRATION_STATUS_KEY, registrationStatus);
        }
        
        return registrationStatus;
    }
    
    public static boolean init() {
        RegistrationStatus registrationStatus = getRegistrationStatus();
        if(!registrationStatus.registered) {
            // Shared by both triangle creators.
            final double SQRT3 = Math.sqrt(3);
            // register raveSymbol-rectangle
            SymbolCreator rect = new SymbolCreator() {
                
                @Override
                public String create(double size) {
                    // Width 4r and height 2r give area 8r² = size. For example, size 32 gives r
                    // 2.0 and the path M-4.0,-2.0H4.0V2.0H-4.0Z.
                    double r = Math.sqrt(size/2)/2;
                    double w = 2*r;
                    return "M"+-w+ ","+-r+
                            "H"+w+
                            "V"+r+
                            "H"+-w+
                            "Z";
                }
            };
            // Starts with the first registration result; each later result is ANDed into it.
            boolean status = Rave.svg.symbolCreator(RECTANLGE, rect);
            status &= Rave.svg.symbolCreator(HORIZONTAL_RECTANGLE, rect);
            
            // register rave symbol-verticalRectangle
            status &= Rave.svg.symbolCreator(VERTICAL_RECTANGLE, new SymbolCreator() {
                
                @Override
                public String create(double size) {
                    // Same area as the rectangle, with height twice the width instead.
                    double r = Math.sqrt(size/2)/2;
                    double h = 2*r;
                    return "M"+ -r + "," + -h +
                            "H" + r +
                            "V" + h +
                            "H" + -r +
                            "Z";
                }
            });
            
            // register rave symbol-triangleLeft
            status &= Rave.svg.symbolCreator(TRIANGLE_LEFT, new SymbolCreator() {
                
                @Override
                public String create(double size) {
                    // Equilateral triangle with a vertical side of 2·ry and a width of 2·rx =
                    // ry·√3, so its area ry²·√3 equals size; the apex at (-rx,0) points left.
                    double ry = Math.sqrt(size/SQRT3);
                    double rx = ry * SQRT3/2;
                    return "M"+-rx+",0" +
                           "L"+rx+","+-ry+
                           " "+rx+","+ry+
                           "Z";
                }
            });
            // register rave symbol-triangleRight
            status &= Rave.svg.symbolCreator(TRIANGLE_RIGHT, new SymbolCreator() {
                @Override
                public String create(double size) {
                    double ry = Math.sqrt(size/SQRT3);
                    double rx = ry * SQRT3/2;
                    // Mirror image of the left triangle, with the apex at (rx,0).
                    return "M"+rx+",0" +
                           "L"+-rx+","+ry+
                           " "+-rx+","+-ry+
                           "Z";
                }
            });
            
            // register rave symbol-star
            status &= Rave.svg.symbolCreator(STAR, new SymbolCreator() {

                public String create(double size) {
                    // Outer radius is 1.5 times that of a circle of area size; the inner radius is
                    // 0.4 of the outer.
                    final double outerRadius = Math.sqrt(size/Math.PI) * 1.5;
                    final double innerRadius = outerRadius * .4;
                    String results ="M0,"+outerRadius;
                    // Ten vertices 36 degrees apart, alternating outer (even i) and inner (odd i)
                    // radius, starting at (outerRadius,0).
                    final double angle = Math.PI/5;
                    double r = 0;
                    double currX = 0;
                    double currY = 0; 
                    for (int i = 0; i < 10; i++) { // five outer and five inner points
                        if ((i & 1) == 0) {  // if even use the outer radius
                            r = outerRadius;
                        } else { // if odd use the inner radius
                            r = innerRadius;
                        } 
                        currX = 0 + (Math.cos(i * angle) * r);
                        currY = 0 + (Math.sin(i * angle) * r);
                        if(i == 0) {
                            // The first vertex replaces the initial string with a move-to, and the
                            // loop then also emits a line to that same point.
                            results="M "+currX+","+currY;
                        }
                        
                        results+=" L "+currX+","+currY;
                    }
                    
                    results+=" Z";
                    
                    return results;
                }
                
            });
            
            // register rave symbol-donut
            status &= Rave.svg.symbolCreator(DONUT, new SymbolCreator() {

                @Override 
                public String create(double size) { 
                    // The outer circle has area size; the hole's radius is 0.4 of it.
                    double r1 = Math.sqrt(size/Math.PI); 
                    double r2= r1*0.4;
                    // Each circle is drawn as two half arcs between (-r,0) and (r,0) after a
                    // relative move. The outer arcs use sweep flag 0 and the inner ones sweep flag
                    // 1, so the circles wind in opposite directions and the inner one shows as a
                    // hole.
                    String outer = "M0 0m-"+r1+",0"+
                            "a"+r1+","+r1+",0 1,0 "+r1*2+",0"+
                            "a "+r1+","+r1+" 0 1,0 -"+r1*2+",0z";
                    String inner = "M0 0m-"+r2+",0"+
                            "a"+r2+","+r2+",0 0,1 "+r2*2+",0"+
                            "a "+r2+","+r2+" 0 0,1 -"+r2*2+",0z";

                    return outer+inner;
                }
                
            });
            
            status &= Rave.svg.symbolCreator(DONUTPLUS, new SymbolCreator() {

                @Override 
                public String create(double size) { 
                    // A full circle of area size, drawn through (0,r) and (0,-r). A ring is
                    // appended after it, with outer radius r1 covering 0.6 of that area and inner
                    // radius 0.7·r1.
                    double r = Math.sqrt(size/Math.PI);
                    String circle = "M0,"+r+
                                    "A"+r+","+r+" 0 1,1 0,"+-r+
                                    "A"+r+","+r+" 0 1,1 0,"+r+
                                    "Z";
                    double r1 = Math.sqrt(size*0.6/Math.PI); 
                    double r2= r1*0.7;
                    String outer = "M0 0m-"+r1+",0"+
                            "a"+r1+","+r1+",0 1,0 "+r1*2+",0"+
                            "a "+r1+","+r1+" 0 1,0 -"+r1*2+",0z";
                    String inner = "M0 0m-"+r2+",0"+
                            "a"+r2+","+r2+",0 0,1 "+r2*2+",0"+
                            "a "+r2+","+r2+" 0 0,1 -"+r2*2+",0z";
                    
                    return circle+outer+inner;
                }
            });
            
            // register rave symbol-pentagon
            status &= Rave.svg.symbolCreator(PENTAGON, new SymbolCreator() {
                
                @Override 
                public String create(double size) {
                    // Vertices lie on the circle of area size. The angle starts at -π/2, so the
                    // first vertex is (0,-radius), the top in SVG's downward y axis.
                    double radius = Math.sqrt(size/Math.PI);
                    String results="M";
                    double angle=0;
                    double currX=0;
                    double currY=0;
                    for (int i = 0; i < 5; i++) {
                        angle = ((i * 2 * Math.PI / 5) - (Math.PI / 2));
                        currX = radius * Math.cos(angle);
                        currY = radius * Math.sin(angle);
                        // After M, each further coordinate pair acts as an implicit line-to in SVG
                        // path syntax.
                        results+=currX+","+currY+" ";
                    }
                    return results;
                }
            });
            
            //register the compositeViewLegendLineSymbol
            status &= Rave.svg.symbolCreator("compositeViewLegendLineSymbol", new SymbolCreator(){
                @Override
                public String create(double size) {
                    // len is half the square root of size; the offsets 1.5, 1.15 and 3 are added
                    // as fixed amounts and do not scale with size.
                    double len=Math.sqrt(size)/2;
                    double l3 = len/3;
                    return "M"+-len+","+len+
                           "L"+-l3+","+(-l3+1.5) +" "+
                           l3+","+(l3+1.5)+ " "+
                           len+","+(-len+3)+" "+
                           len+","+-len+" "+
                           l3+","+(l3-1.5)+" "+
                           -l3+","+(-l3-1.15)+
                           " "+-len+","+(len-3)+
                           "Z";
                }
            });
            // Stays false if any symbolCreator call returned false, so the next init() in this
            // context tries every registration again.
            registrationStatus.registered = status;
        }
        
        return registrationStatus.registered;
    }
    
}
