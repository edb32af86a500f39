package app.location;

/**
 * What the spoken guidance has already said for the current instruction: the instruction and
 * route shape it belongs to, the two warnings near the destination, whether a prefix was spoken,
 * and one flag per distance stage (1 near, 2 medium, 3 far, 4 very far, 5 beyond, 6 the
 * notify-earlier stage just outside near).
 */
public final class AnnounceState {
    public String lastInstruction;
    public int lastShapeId;
    public boolean announcedCaution;
    public boolean announcedDanger;
    public boolean spoken;
    public boolean announcedStage1;
    public boolean announcedStage2;
    public boolean announcedStage3;
    public boolean announcedStage4;
    public boolean announcedStage5;
    public boolean announcedStage6;
}
