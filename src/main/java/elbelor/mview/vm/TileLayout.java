/*
 * Splits a destination rectangle into an equal grid of cells for the layouts named by LYTYPE.
 * genRcs stores the type and rectangle, clears the shared cell list, refills it row by row and
 * records the column and row counts in tw and th. The two shorter overloads reuse whichever type
 * or rectangle was stored last. getRcs returns that same list object, so any caller holding it
 * sees it refilled on the next genRcs.
 */
package elbelor.mview.vm;

import java.util.ArrayList;
import java.util.List;

import elbelor.geom.Rc;

/**
 * 实现视口布局
 */
public class TileLayout{
	/**
	 * Most names read columns by rows (TILE_3X2 is 3 columns, 2 rows); TILE_2PAIR builds 4 columns
	 * in one row, TILE_QUAD 2 by 2, and TILE4, TILE5 and TILE6 square grids of that size.
	 */
	public static enum LYTYPE{TILE_FULL,
		TILE_PAIR_H, TILE_3X1, TILE_2PAIR,TILE_5X1,TILE_PAIR_V,
		TILE_QUAD, TILE_3X2, TILE_4X2, TILE_5X2,
		TILE_1X3, TILE_2X3, TILE_3X3, TILE_4X3, TILE_5X3,
		TILE_1X4, TILE_2X4, TILE_3X4, TILE4, TILE_5X4,
		TILE_1X5, TILE_2X5, TILE_3X5, TILE_4X5, TILE5,
		TILE6};

	/**
	 * 布局类型
	 */
	private LYTYPE lyType=LYTYPE.TILE_FULL;

	/**
	 * 窗格区域
	 */
	private List<Rc> rcs=new ArrayList<>();

	/**
	 * 布局窗格区域, 起点X
	 */
	private double dx=0.;

	/**
	 * 布局窗格区域, 起点Y
	 */
	private double dy=0.;

	/**
	 * 布局窗格区域, 宽度 
	 */
	private double dw=0.;

	/**
	 * 布局窗格区域, 高度
	 */
	private double dh=0.;

	/**
	 * 窗格布置宽度
	 */
	private int tw=0;
	/**
	 * Column count of the last generated layout, with getTh giving rows; both stay 0 until genRcs
	 * first runs.
	 */
	public int getTw(){return tw;}

	/**
	 * 窗格布置高度
	 */
	private int th=0;
	public int getTh(){return th;}

	/**
	 * 取布局类型
	 */
	public LYTYPE getLayoutType(){
		return lyType;
	}

	/**
	 * 修改并生成新布局
	 */
	public List<Rc> genRcs(LYTYPE lyType){
		// Before any call with a rectangle the stored bounds are all 0, so every cell comes out
		// zero-sized.
		return genRcs(lyType, dx, dy, dw, dh);
	}

	/**
	 * 修改并生成新布局
	 */
	public List<Rc> genRcs(double dx, double dy, double dw, double dh){
		return genRcs(lyType, dx, dy, dw, dh);
	}

	/**
	 * 取布局生成的窗格
	 */
	public List<Rc> getRcs(){
		return rcs;
	}

	/**
	 * 取布局区域
	 */
	public Rc getDstRc(){
		// A new Rc each call, so changing the result leaves the stored bounds untouched.
		return new Rc(dx, dy, dw, dh);
	}

	/**
	 * 生成布局窗格区域
	 */
	public List<Rc> genRcs(LYTYPE lyType, double dx, double dy, double dw, double dh){
		// Stored before building so the shorter overloads can later repeat the layout with one
		// part changed.
		this.lyType=lyType;
		this.dx=dx;
		this.dy=dy;
		this.dw=dw;
		this.dh=dh;
		// Cleared in place rather than replaced, which is what keeps the list object returned by
		// getRcs current.
		rcs.clear();

		switch (lyType){
			case TILE_FULL:{
				Rc lc=new Rc(dx, dy, dw, dh);
				rcs.add(lc);
				tw=1;
				th=1;
			}break;
			case TILE_PAIR_H:{
				Rc rc1=new Rc(dx, dy, dw/2.0, dh);
				Rc rc2=new Rc(dx+dw/2.0, dy, dw/2.0, dh);
				rcs.add(rc1);
				rcs.add(rc2);
				tw=2;
				th=1;
			}break;
			case TILE_3X1:{
				for (int i=0; i<3; i++){
					Rc rc=new Rc(dx+i*dw/3.0, dy, dw/3.0, dh);
					rcs.add(rc);
				}
				tw=3;
				th=1;
			}break;
			case TILE_2PAIR:{
				for (int i=0; i<4; i++){
					// Unlike the pair layouts, this builds four equal columns side by side in a
					// single row.
					Rc rc=new Rc(dx+i*dw/4.0, dy, dw/4.0, dh);
					rcs.add(rc);
				}
				tw=4;
				th=1;
			}break;
			case TILE_5X1:{
				for (int i=0; i<5; i++){
					Rc rc=new Rc(dx+i*dw/5.0, dy, dw/5.0, dh);
					rcs.add(rc);
				}
				tw=5;
				th=1;
			}break;
			case TILE_PAIR_V:{
				Rc rc1=new Rc(dx, dy, dw, dh/2.0);
				Rc rc2=new Rc(dx, dy+dh/2., dw, dh/2.);
				rcs.add(rc1);
				rcs.add(rc2);
				tw=1;
				th=2;
			}break;
			case TILE_QUAD:{
				for (int j=0; j<2; j++){
					for (int i=0; i<2; i++){
						// Cell positions are dw*i/n rather than a running sum, so no rounding
						// drift builds up; with 800 by 600 this gives four 400 by 300 cells
						// ordered top-left, top-right, bottom-left, bottom-right.
						Rc rc=new Rc(dx+dw*i/2., dy+dh*j/2., dw/2., dh/2.);
						rcs.add(rc);
					}
				}
				tw=2;
				th=2;
			}break;
			case TILE_3X2:{
				for (int j=0; j<2; j++){
					for (int i=0; i<3; i++){
						// Cells are added row by row, so a cell's index is j*tw+i; with 900 by
						// 600, index 4 is j=1, i=1 at dx+300, dy+300, sized 300 by 300.
						Rc rc=new Rc(dx+dw*i/3., dy+dh*j/2., dw/3., dh/2.);
						rcs.add(rc);
					}
				}
				tw=3;
				th=2;
			}break;
			case TILE_4X2:{
				for (int j=0; j<2; j++){
					for (int i=0; i<4; i++){
						Rc rc=new Rc(dx+dw*i/4., dy+dh*j/2., dw/4., dh/2.);
						rcs.add(rc);
					}
				}
				tw=4;
				th=2;
			}break;
			case TILE_5X2:{
				for (int j=0; j<2; j++){
					for (int i=0; i<5; i++){
						Rc rc=new Rc(dx+dw*i/5., dy+dh*j/2., dw/5., dh/2.);
						rcs.add(rc);
					}
				}
				tw=5;
				th=2;
			}break;
			case TILE_1X3:{
				for (int j=0; j<3; j++){
					for (int i=0; i<1; i++){
						Rc rc=new Rc(dx+dw*i/1., dy+dh*j/3., dw/1., dh/3.);
						rcs.add(rc);
					}
				}
				tw=1;
				th=3;
			}break;
			case TILE_2X3:{
				for (int j=0; j<3; j++){
					for (int i=0; i<2; i++){
						Rc rc=new Rc(dx+dw*i/2., dy+dh*j/3., dw/2., dh/3.);
						rcs.add(rc);
					}
				}
				tw=2;
				th=3;
			}break;
			case TILE_3X3:{
				for (int j=0; j<3; j++){
					for (int i=0; i<3; i++){
						Rc rc=new Rc(dx+dw*i/3., dy+dh*j/3., dw/3., dh/3.);
						rcs.add(rc);
					}
				}
				tw=3;
				th=3;
			}break;
			case TILE_4X3:{
				for (int j=0; j<3; j++){
					for (int i=0; i<4; i++){
						Rc rc=new Rc(dx+dw*i/4., dy+dh*j/3., dw/4., dh/3.);
						rcs.add(rc);
					}
				}
				tw=4;
				th=3;
			}break;
			case TILE_5X3:{
				for (int j=0; j<3; j++){
					for (int i=0; i<5; i++){
						Rc rc=new Rc(dx+dw*i/5., dy+dh*j/3., dw/5., dh/3.);
						rcs.add(rc);
					}
				}
				tw=5;
				th=3;
			}break;
			case TILE_1X4:{
				for (int j=0; j<4; j++){
					for (int i=0; i<1; i++){
						Rc rc=new Rc(dx+dw*i/1., dy+dh*j/4., dw/1., dh/4.);
						rcs.add(rc);
					}
				}
				tw=1;
				th=4;
			}break;
			case TILE_2X4:{
				for (int j=0; j<4; j++){
					for (int i=0; i<2; i++){
						Rc rc=new Rc(dx+dw*i/2., dy+dh*j/4., dw/2., dh/4.);
						rcs.add(rc);
					}
				}
				tw=2;
				th=4;
			}break;
			case TILE_3X4:{
				for (int j=0; j<4; j++){
					for (int i=0; i<3; i++){
						Rc rc=new Rc(dx+dw*i/3., dy+dh*j/4., dw/3., dh/4.);
						rcs.add(rc);
					}
				}
				tw=3;
				th=4;
			}break;
			case TILE4:{
				for (int j=0; j<4; j++){
					for (int i=0; i<4; i++){
						Rc rc=new Rc(dx+dw*i/4., dy+dh*j/4., dw/4., dh/4.);
						rcs.add(rc);
					}
				}
				tw=4;
				th=4;
			}break;
			case TILE_5X4:{
				for (int j=0; j<4; j++){
					for (int i=0; i<5; i++){
						Rc rc=new Rc(dx+dw*i/5., dy+dh*j/4., dw/5., dh/4.);
						rcs.add(rc);
					}
				}
				tw=5;
				th=4;
			}break;
			case TILE_1X5:{
				for (int j=0; j<5; j++){
					for (int i=0; i<1; i++){
						Rc rc=new Rc(dx+dw*i/1., dy+dh*j/5., dw/1., dh/5.);
						rcs.add(rc);
					}
				}
				tw=1;
				th=5;
			}break;
			case TILE_2X5:{
				for (int j=0; j<5; j++){
					for (int i=0; i<2; i++){
						Rc rc=new Rc(dx+dw*i/2., dy+dh*j/5., dw/2., dh/5.);
						rcs.add(rc);
					}
				}
				tw=2;
				th=5;
			}break;
			case TILE_3X5:{
				for (int j=0; j<5; j++){
					for (int i=0; i<3; i++){
						Rc rc=new Rc(dx+dw*i/3., dy+dh*j/5., dw/3., dh/5.);
						rcs.add(rc);
					}
				}
				tw=3;
				th=5;
			}break;
			case TILE_4X5:{
				for (int j=0; j<5; j++){
					for (int i=0; i<4; i++){
						Rc rc=new Rc(dx+dw*i/4., dy+dh*j/5., dw/4., dh/5.);
						rcs.add(rc);
					}
				}
				tw=4;
				th=5;
			}break;
			case TILE5:{
				for (int j=0; j<5; j++){
					for (int i=0; i<5; i++){
						Rc rc=new Rc(dx+dw*i/5., dy+dh*j/5., dw/5., dh/5.);
						rcs.add(rc);
					}
				}
				tw=5;
				th=5;
			}break;
			case TILE6:{
				for (int j=0; j<6; j++){
					for (int i=0; i<6; i++){
						// The largest grid: 36 cells of one sixth of each side.
						Rc rc=new Rc(dx+dw*i/6., dy+dh*j/6., dw/6., dh/6.);
						rcs.add(rc);
					}
				}
				tw=6;
				th=6;
			}break;
			// Each of the 26 constants has its own case, so this one-cell fallback is reached by
			// none of them.
			default:
			{
				Rc lc=new Rc(dx, dy, dw, dh);
				rcs.add(lc);
				tw=1;
				th=1;
			}
		}

		// Returns the stored list itself, the same object getRcs hands out.
		return rcs;
	}
}
