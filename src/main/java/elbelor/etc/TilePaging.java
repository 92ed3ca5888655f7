package elbelor.etc;

/**
 * Cursor over items shown page by page in a tw x th tile grid. Items and tiles count from 0,
 * pages from 1.
 */
public class TilePaging {
	private int tw = 1, th = 1;
	private int itemCnt = 0;
	private int itemCur = 0;

	public void setTile(int tw, int th) {
		this.tw = Math.max(1, tw);
		this.th = Math.max(1, th);
	}

	/** cur < 0 keeps the current item. */
	public void setItemCnt(int cnt, int cur) {
		itemCnt = Math.max(0, cnt);
		if (cur >= 0) itemCur = cur;
	}

	public int getTileCnt() { return tw * th; }
	public int getPageCnt() { return Math.max(1, (itemCnt + getTileCnt() - 1) / getTileCnt()); }
	public int getPageCur() { return itemCur / getTileCnt() + 1; }
	public int getItemBeg() { return (getPageCur() - 1) * getTileCnt(); }
	public int getItemCur() { return itemCur; }
	public int getTileCur() { return itemCur - getItemBeg(); }

	/** Items on the current page. */
	public int getPageHasItemCnt() { return Math.max(0, Math.min(getTileCnt(), itemCnt - getItemBeg())); }

	public void setItemCur(int n) { itemCur = Math.max(0, Math.min(n, itemCnt - 1)); }

	/** Selects a tile of the current page, also an empty one. */
	public void setTileCurInPage(int tn) { itemCur = getItemBeg() + Math.max(0, Math.min(tn, getTileCnt() - 1)); }

	public void incItemCur() { if (itemCur < itemCnt - 1) itemCur++; }
	public void decItemCur() { if (itemCur > 0) itemCur--; }

	/** One row up or down. */
	public void up() { if (itemCur - tw >= 0) itemCur -= tw; }
	public void dn() { if (itemCur + tw < itemCnt) itemCur += tw; }

	/** Same tile of the previous or next page; on a short last page the last item. */
	public void pgUp() { if (getPageCur() > 1) itemCur -= getTileCnt(); }
	public void pgDn() { if (getPageCur() < getPageCnt()) itemCur = Math.min(itemCur + getTileCnt(), itemCnt - 1); }

	public void home() { itemCur = 0; }
	public void end() { itemCur = Math.max(0, itemCnt - 1); }
}
