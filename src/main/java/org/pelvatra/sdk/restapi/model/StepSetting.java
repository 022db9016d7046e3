package org.pelvatra.sdk.restapi.model;

import java.util.List;

/**
 * The parsed step_settings of a step: the shapes drawn on it and the area to find on the screen.
 */
public class StepSetting {
    public List<ShapeList> shapeList;
    public List<HighlightedArea> highlightedArea;

    public List<ShapeList> getShapeList() {
        return shapeList;
    }
}
