public final class Edge {
  Box vertexA;
  Box vertexB;
  Box vertexC;
  long length;
  long lengthSquared8;
  long distanceSquared;
  long angle;
  Edge prev;
  Edge next;

  public Edge(Box first, Box second, Box third) {
    this.vertexA = first;
    this.vertexB = second;
    this.vertexC = third;
    // A link to an empty map cell has a null body; it keeps no length and the solver skips it.
    if (first == null || second == null) return;

    // Deltas are shifted down 8 bits before squaring so the squares stay small; the shift back up
    // returns length to coordinate scale.
    long dx = second.startX - first.startX >> 8;
    long dy = second.startY - first.startY >> 8;
    this.length =
            (int) GameCanvas2.isqrt(dx * dx + dy * dy) << 8;
    this.distanceSquared = (second.startX - first.startX) *
                                   (second.startX - first.startX) +
            (second.startY - first.startY) * (second.startY - first.startY);
    this.lengthSquared8 = this.distanceSquared >> 16;
    // The angle uses the current positions, not the start points.
    this.angle =
            GameCanvas2.atan2Approx(second.posY - first.posY, second.posX - first.posX);
  }
}
