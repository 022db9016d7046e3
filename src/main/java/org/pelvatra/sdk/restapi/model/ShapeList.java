/*
 * One shape drawn on a step, carrying its instruction text.
 */
package org.pelvatra.sdk.restapi.model;

public class ShapeList {
    public String instructionText;

    public String getInstructionText() {
        return instructionText;
    }
}
