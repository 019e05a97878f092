/*
 * Searches the WormsCanvas tile grid for the cell nearest a point, skipping one lane and any cell
 * at or inside a minimum squared distance.
 */
package unnamed;

public final class NearestFinder {
   int foundX;
   private boolean found;
   private int rowIndex;
   private int colIndex;
   private int deltaX;
   private int deltaY;
   private int distSq;
   private int bestDist;

   /**
    * Compares squared distances from (sourceX, sourceY) to each cell's x (index 0) and y (index 1)
    * where index 4 is non-negative, keeping a strictly smaller one above minDistSq, so ties keep
    * the first found. Returns whether any matched; only the x is stored, in foundX.
    */
   public final boolean findTarget(int sourceX, int sourceY, int skipLane, int minDistSq) {
      // 65025 + 16129 is 255² + 127², the squared diagonal of the 256-by-128 field, so only cells
      // closer than that can win.
      this.bestDist = 65025 + 16129;
      this.found = false;

      try {
         for(this.rowIndex = 0; this.rowIndex < WormsCanvas.tileGrid.laneCount; ++this.rowIndex) {
            if (this.rowIndex != skipLane) {
               for(this.colIndex = 0; this.colIndex < WormsCanvas.tileGrid.cellsPerLane; ++this.colIndex) {
                  if (WormsCanvas.tileGrid.cells[this.rowIndex][this.colIndex][4] >= 0) {
                     this.deltaX = sourceX - WormsCanvas.tileGrid.cells[this.rowIndex][this.colIndex][0];
                     this.deltaY = sourceY - WormsCanvas.tileGrid.cells[this.rowIndex][this.colIndex][1];
                     this.distSq = this.deltaX * this.deltaX + this.deltaY * this.deltaY;
                     if (this.distSq < this.bestDist) {
                         if(this.distSq > minDistSq) {
                             this.bestDist = this.distSq;
                             this.found = true;
                             this.foundX = WormsCanvas.tileGrid.cells[this.rowIndex][this.colIndex][0];
                         }
                     }
                  }
               }
            }
         }
      } catch (Exception ex) {
         // A failure stops the scan, and the result found so far is returned.
         ex.printStackTrace();
      }

      return this.found;
   }
}
