/*
 * Fixed byte offsets for a memory image: where a block of factors sits, how four factor groups are
 * spaced inside it, and where each field lies inside a serie header and a measure cell. Each
 * offset is the previous offset plus that field's width, so changing one width shifts every later
 * field in the same chain.
 */
package com.dorteren.pulsardbs;

public class Model004 {

	// dbs memory layout description 
	
	// factors
	public   static final int MEM_FACTORS_ADDR		= (Short.SIZE/8 * 150); // dbs memory address: factors
	public   static final int MEM_FACTORS_SIZE		= (Short.SIZE/8 * 20+6); // size of factors
	
	/**
	 * 3 * Short.SIZE/8 evaluates left to right as 48 / 8 = 6, so the groups start at 0, 6, 12 and
	 * 18, three shorts each.
	 */
	public   static final int MEM_FACTOR_R_A0				= 0, MEM_FACTOR_R_A1				= MEM_FACTOR_R_A0 + 3 * Short.SIZE/8;
	public   static final int MEM_FACTOR_R_A2				= MEM_FACTOR_R_A1 + 3 * Short.SIZE/8;
	public   static final int MEM_FACTOR_R_A3				= MEM_FACTOR_R_A2 + 3 * Short.SIZE/8;

	// offsets for memory series entry 
	public   static final int DBS_MEM_SERIE_PREV 					= 0;
	/**
	 * The serie fields run 0, 2, 4, 6, 8, 10, then DATE 12, TIME 15, MATERIAL 18, MEASURE_PARAM
	 * 19, MEASURE_BASE_L 20 and STEP 22.
	 */
	public   static final int DBS_MEM_SERIE_NEXT						= DBS_MEM_SERIE_PREV + Short.SIZE/8;
	public   static final int DBS_MEM_SERIE_CELL_FIRST			= DBS_MEM_SERIE_NEXT + Short.SIZE/8;
	public   static final int DBS_MEM_SERIE_CELL_LAST			= DBS_MEM_SERIE_CELL_FIRST + Short.SIZE/8;
	public   static final int DBS_MEM_SERIE_CELLS_COUNT		= DBS_MEM_SERIE_CELL_LAST + Short.SIZE/8;
	public   static final int DBS_MEM_SERIE_NUMBER					= DBS_MEM_SERIE_CELLS_COUNT + Short.SIZE/8;
	public   static final int DBS_MEM_SERIE_DATE						= DBS_MEM_SERIE_NUMBER + Short.SIZE/8;
	public   static final int DBS_MEM_SERIE_TIME						= DBS_MEM_SERIE_DATE + 3;
	public   static final int DBS_MEM_SERIE_MATERIAL				= DBS_MEM_SERIE_TIME + 3;
	public   static final int DBS_MEM_SERIE_MEASURE_PARAM	= DBS_MEM_SERIE_MATERIAL + 1;
	public   static final int DBS_MEM_SERIE_MEASURE_BASE_L	= DBS_MEM_SERIE_MEASURE_PARAM + 1;
	public   static final int DBS_MEM_SERIE_STEP					= DBS_MEM_SERIE_MEASURE_BASE_L + 2;

	// offsets for memory cells
	public   static final int DBS_MEM_CELL_OWNER						= 0;
	/**
	 * The cell fields run 2, 4, 6, then DATE 8, TIME 11, a 14-byte MEASURE_X at 14, six 4-byte
	 * floats from 28 to 48, and a one-byte ENERGY_ENABLED at 52.
	 */
	public   static final int DBS_MEM_CELL_PREV						= DBS_MEM_CELL_OWNER + Short.SIZE/8;
	public   static final int DBS_MEM_CELL_NEXT						= DBS_MEM_CELL_PREV + Short.SIZE/8;
	public   static final int DBS_MEM_CELL_NUMBER					= DBS_MEM_CELL_NEXT + Short.SIZE/8;
	public   static final int DBS_MEM_CELL_DATE						= DBS_MEM_CELL_NUMBER + 2;
	public   static final int DBS_MEM_CELL_TIME						= DBS_MEM_CELL_DATE + 3;
	public   static final int DBS_MEM_CELL_MEASURE_X					= DBS_MEM_CELL_TIME + 3;
	public   static final int DBS_MEM_CELL_MEASURE_T					= DBS_MEM_CELL_MEASURE_X + 14;
	public   static final int DBS_MEM_CELL_MEASURE_K					= DBS_MEM_CELL_MEASURE_T + Float.SIZE/8;
	public   static final int DBS_MEM_CELL_MEASURE_FIRST_LEVEL_K	= DBS_MEM_CELL_MEASURE_K + Float.SIZE/8;
	public   static final int DBS_MEM_CELL_MEASURE_H1				= DBS_MEM_CELL_MEASURE_FIRST_LEVEL_K + Float.SIZE/8;
	public   static final int DBS_MEM_CELL_MEASURE_H2				= DBS_MEM_CELL_MEASURE_H1 + Float.SIZE/8;
	public   static final int DBS_MEM_CELL_MEASURE_ENERGY			= DBS_MEM_CELL_MEASURE_H2 + Float.SIZE/8;
	public   static final int DBS_MEM_CELL_MEASURE_ENERGY_ENABLED			= DBS_MEM_CELL_MEASURE_ENERGY + Float.SIZE/8;

	/**
	 * 53 bytes of fixed fields; the chart starts right after them, so CHART equals this size.
	 */
	public   static final int DBS_MEM_BASE_CELL_SIZE					= DBS_MEM_CELL_MEASURE_ENERGY_ENABLED + Byte.SIZE/8;

	public   static final int DBS_MEM_CELL_MEASURE_CHART	= DBS_MEM_BASE_CELL_SIZE;

	
	//measures count
	public  static final int N_OF_DOTS  = 7714;
	
}
