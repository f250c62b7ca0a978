package com.dorteren.pulsardbs;

/**
 * The system header at DBS_MEM_SYS_ADDR holds six 2-byte fields at offsets 0 to 10, hence its size
 * of 12. Each later region starts at the previous one's end, rounded up to a multiple of 512. So
 * 480716800 + 512 gives 480717312. Adding 60000 rounded up to 60416 gives 480777728, and then
 * 480838144. The series region holds 60000 entries of 25 bytes, and 1500000 rounded up to 1500160
 * gives 482338304.
 */
public class Model007 {

	// dbs memory layout description 

	// system header, serie/cell chains; chain addresses are 512-byte aligned
	public   static final int DBS_MEM_SYS_ADDR		        = 480716800,	// dbs memory address: system data header
		DBS_MEM_SYS_SIZE		        = 12,		// size of system data header
		DBS_MEM_USED_SERIES		= 0x0000,		// offset from sys cell address to "used series" field
		DBS_MEM_SERIE_FIRST		        = 2,
		DBS_MEM_SERIE_LAST		        = 4,
		DBS_MEM_USED_CELLS		        = 6,			// offset from sys cell address to "used cells" field
		DBS_MEM_CELL_FIRST		        = 8,
		DBS_MEM_CELL_LAST		        = 10,
		DBS_MEM_SERIES_MAX		        = 60000,		// serie chain size
		DBS_MEM_CELLS_MAX		        = 60000,		// cells chain size 
                DBS_MEM_SERIE_SYS_ADDR  		= 480717312,
		DBS_MEM_SERIE_SYS_SIZE	        	= DBS_MEM_SERIES_MAX,		
		DBS_MEM_CELL_SYS_ADDR		        = 480777728,
		DBS_MEM_CELL_SYS_SIZE	        	= DBS_MEM_CELLS_MAX,  		
                DBS_MEM_SERIES_ADDR		        = 480838144,
                DBS_MEM_CELLS_ADDR		        = 482338304,
		DBS_MEM_SERIES_SIZE		= 60000,	// serie chain size
	
		DBS_MEM_SERIE_SIZE		= 23+2*1, // size of serie header
		DBS_MEM_CELL_SIZE		= 48048; // size of measure cell

	//don't change offsets for memory series entry
	
	// offsets from serie address 
        
	public   static final int DBS_MEM_SERIE_PREV		= 0, 			// previous serie number
		DBS_MEM_SERIE_NEXT		= DBS_MEM_SERIE_PREV + Short.SIZE/8,	// next serie number
		DBS_MEM_SERIE_CELL_FIRST	= DBS_MEM_SERIE_NEXT + Short.SIZE/8,	
		DBS_MEM_SERIE_CELL_LAST	        = DBS_MEM_SERIE_CELL_FIRST + Short.SIZE/8,
		DBS_MEM_SERIE_CELLS_COUNT	= DBS_MEM_SERIE_CELL_LAST + Short.SIZE/8,
		DBS_MEM_SERIE_NUMBER	        = DBS_MEM_SERIE_CELLS_COUNT + Short.SIZE/8,
		DBS_MEM_SERIE_DATE		= DBS_MEM_SERIE_NUMBER + Short.SIZE/8,
		DBS_MEM_SERIE_TIME		= DBS_MEM_SERIE_DATE + 3,
		DBS_MEM_SERIE_MATERIAL	        = DBS_MEM_SERIE_TIME + 3,
		DBS_MEM_SERIE_MEASURE_PARAM	= DBS_MEM_SERIE_MATERIAL + 1,
		DBS_MEM_SERIE_MEASURE_BASE_L    = DBS_MEM_SERIE_MEASURE_PARAM + 1,
		DBS_MEM_SERIE_STEP		= DBS_MEM_SERIE_MEASURE_BASE_L + 2,
                DBS_MEM_SERIE_MEASURE_DURATION  = DBS_MEM_SERIE_STEP + 2;

	
	// offsets from cell address	
	public   static final int DBS_MEM_CELL_OWNER		= 0,
		DBS_MEM_CELL_PREV		= DBS_MEM_CELL_OWNER + Short.SIZE/8,	// previous measure cell number
		DBS_MEM_CELL_NEXT		= DBS_MEM_CELL_PREV + Short.SIZE/8,	// next measure cell number
		DBS_MEM_CELL_NUMBER		= DBS_MEM_CELL_NEXT + Short.SIZE/8,	// measure cell index in measure series
		DBS_MEM_CELL_DATE		= DBS_MEM_CELL_NUMBER + 2,	// measure date
		DBS_MEM_CELL_TIME		= DBS_MEM_CELL_DATE + 3,	// measure time
		DBS_MEM_CELL_MEASURE_X	        = DBS_MEM_CELL_TIME + 3,	// measure coordinate
		DBS_MEM_CELL_MEASURE_T	        = DBS_MEM_CELL_MEASURE_X + 14,	// measurement duration
		DBS_MEM_CELL_MEASURE_K	        = DBS_MEM_CELL_MEASURE_T + Float.SIZE/8,	// measure koef 
		DBS_MEM_CELL_MEASURE_FIRST_LEVEL_K = DBS_MEM_CELL_MEASURE_K + Float.SIZE/8,	// measure koef 
		DBS_MEM_CELL_MEASURE_H1		= DBS_MEM_CELL_MEASURE_FIRST_LEVEL_K + Float.SIZE/8,	// measure metal thickness
		DBS_MEM_CELL_MEASURE_H2		= DBS_MEM_CELL_MEASURE_H1 + Float.SIZE/8;	// measure coating thickness

        /**
         * The cell header is 48 bytes (H2 at 44 plus 4), and the chart starts right after it.
         * DBS_MEM_CELL_SIZE of 48048 is this header plus 24000 two-byte dots.
         */
        public   static final int     DBS_MEM_BASE_CELL_SIZE	= DBS_MEM_CELL_MEASURE_H2 + Float.SIZE/8,
            DBS_MEM_CELL_MEASURE_CHART	= DBS_MEM_BASE_CELL_SIZE;	// measures chart

        /**
         * The largest count, 23142, keeps every item within DBS_MEM_CELL_SIZE: 48 + 2 * 23142 =
         * 46332.
         */
        public static final int MEASURE_N_OF_DOTS_1MS         = 7714,
            MEASURE_N_OF_DOTS_3MS = 23142,
            MEASURE_N_OF_DOTS_5MS = 22500,
            MEASURE_N_OF_DOTS_10MS = 20769,
            MEASURE_N_OF_DOTS_20MS = 22040;
        
        /**
         * These codes go in the serie's one-byte MEASURE_DURATION field at offset 24, which is why
         * the serie header is 25 bytes.
         */
        public static final int MEASURE_DURATION_1MS     	= 0, 
                MEASURE_DURATION_3MS         = 1, 
                MEASURE_DURATION_5MS         = 2, 
                MEASURE_DURATION_10MS        = 3,
                MEASURE_DURATION_20MS        = 4;
        
        /**
         * Dots per mcs, e.g. 22500 dots over 5000 mcs gives 4.5.
         */
        public static final float MEASURE_DOTS_PER_MCS_1MS	= 7.714F,
                MEASURE_DOTS_PER_MCS_3MS	= 7.714F,
                MEASURE_DOTS_PER_MCS_5MS	= 4.5F,
                MEASURE_DOTS_PER_MCS_10MS	= 2.0769F,
                MEASURE_DOTS_PER_MCS_20MS	= 1.10204F;

        /**
         * Any unknown code falls back to the 1 ms rate, so a bad duration byte never throws.
         */
        static float getDotsPerMcs(int MeasureDuration) {
            switch (MeasureDuration) {
                case MEASURE_DURATION_1MS:
                    return MEASURE_DOTS_PER_MCS_1MS;
                case MEASURE_DURATION_3MS:
                    return MEASURE_DOTS_PER_MCS_3MS;
                case MEASURE_DURATION_5MS:
                    return MEASURE_DOTS_PER_MCS_5MS;
                case MEASURE_DURATION_10MS:
                    return MEASURE_DOTS_PER_MCS_10MS;
                case MEASURE_DURATION_20MS:
                    return MEASURE_DOTS_PER_MCS_20MS;
                default:
                    return MEASURE_DOTS_PER_MCS_1MS;
            }
        }
        
        /**
         * Unknown codes fall back to 7714 dots, matching the default in getDotsPerMcs.
         */
        static int getNofDots(int MeasureDuration) {
            switch (MeasureDuration) {
                case MEASURE_DURATION_1MS:
                    return MEASURE_N_OF_DOTS_1MS;
                case MEASURE_DURATION_3MS:
                    return MEASURE_N_OF_DOTS_3MS;
                case MEASURE_DURATION_5MS:
                    return MEASURE_N_OF_DOTS_5MS;
                case MEASURE_DURATION_10MS:
                    return MEASURE_N_OF_DOTS_10MS;
                case MEASURE_DURATION_20MS:
                    return MEASURE_N_OF_DOTS_20MS;
                default:
                    return MEASURE_N_OF_DOTS_1MS;
            }
        }
        
        /**
         * Two bytes per dot after the 48-byte header, e.g. code 0 gives 48 + 2 * 7714 = 15476.
         */
        static int getItemDataSize(int MeasureDuration) {
            return DBS_MEM_BASE_CELL_SIZE + (getNofDots(MeasureDuration) * 2);
        }
                
}
