/*
 * Viewport for one image series that keeps its own list of image indexes, mapping a list position,
 * or the current position imn, to an index.
 */
package elbelor.mview.vm;

import java.util.ArrayList;
import java.util.List;

import elbelor.cmn.Viewport;
import elbelor.vm.StudyModel;

/**
 * 影像序列视口<br>
 */
public class ViewportDcm extends Viewport {
	/**
	 * 设置坐标锚点, bIsMammous2Data时固定为0
	 */
	@Override
	public void setCoordinateAnchor(int n){
		// bIsMammous2Data is inherited; while it is set, any requested anchor becomes 0.
		if(bIsMammous2Data){
			super.setCoordinateAnchor(0);
		} else {
			super.setCoordinateAnchor(n);
		}
	}

	/**
	 * 影像索引列表
	 */
	private List<Integer> iins = new ArrayList<>();

	/**
	 * 加入索引
	 */
	@Override
	public void addIin(int n){
		iins.add(n);
	}

	/**
	 * 通过序数获取影像索引
	 */
	@Override
	public int getIin(int i){
		// Position 0 gives the first index added; a negative or too-large position gives -1
		// instead of throwing.
		if(i>-1 && i<iins.size()){
			return iins.get(i);
		}

		return -1;
	}

	/**
	 * 取当前影像索引
	 */
	@Override
	public int getIin(){
		if(imn>-1 && imn<iins.size()){
			return iins.get(imn);
		}

		return -1;
	}

	/**
	 * 构造函数
	 */
	public ViewportDcm(StudyModel smo, int vpn, int srn, double w, double h) {
		super(smo, w, h);
		// smo, vpn and srn are inherited fields, assigned after the parent constructor runs.
		this.smo=smo;
		this.vpn=vpn;
		this.srn=srn;
	}

	/**
	 * 释放资源, 此处无需处理
	 */
	@Override public void finalImpl_release(){
	}

	/**
	 * 选中标志
	 */
	private boolean bChecked=false;
	public boolean isChecked(){return bChecked;}
	public void setChecked(boolean b){bChecked=b;}
}
