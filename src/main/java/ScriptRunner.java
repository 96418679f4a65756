/**
 * Loading-time widget started by menu action 27: a Layer built from the action's record (the
 * Layer.configure fields without the focus colour), added to the menu scene and laid out one more
 * item row for every loading sub-step that follows.
 */
final class ScriptRunner {
    private final Layer layer = new Layer();
    private int step;

    ScriptRunner() {
    }

    void start(int baseX, int xPercent, int right, int rightPercent, int baseY, int yPercent, int bottom, int bottomPercent, int marginLeft, int marginRight, int padTop, int padBottom, int hAnchor, int vAnchor, int layoutMode, int styleKind, int borderR, int borderG, int borderB, int fillR, int fillG, int fillB, int hAlign, int vAlign, int spriteIndex, int centered, int clipMode, int fixedItemHeight, int textClipWidth) {
        // The three zeros fill the focus colour, which this record does not carry.
        layer.configure(baseX, xPercent, right, rightPercent, baseY, yPercent, bottom, bottomPercent, marginLeft, marginRight, padTop, padBottom, hAnchor, vAnchor, layoutMode, 0, 0, 0, styleKind, borderR, borderG, borderB, fillR, fillG, fillB, hAlign, vAlign, spriteIndex, centered, clipMode, fixedItemHeight, textClipWidth);
        // The layer is added to the scene before its first layout.
        GameEngine.scene.addWidget(layer, true, true);
        step = 0;
        // Laid out for step 0 straight away, so the first row shows before any tick.
        layer.layout(step, 0);
    }

    void tick() {
        // Each tick adds one row; step only grows and has no upper limit here.
        layer.layout(++step, 0);
    }
}
