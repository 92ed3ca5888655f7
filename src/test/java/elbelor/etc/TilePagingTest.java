/*
 * Checks TilePaging on ten items shown four to a 2x2 page: three pages, the last holding two.
 */
package elbelor.etc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TilePagingTest {

	@Test
	void pagesThroughTenItemsOnAQuad() {
		TilePaging tp = new TilePaging();
		tp.setTile(2, 2);
		tp.setItemCnt(10, 0);
		assertEquals(3, tp.getPageCnt());
		assertEquals(1, tp.getPageCur());

		tp.pgDn();
		assertEquals(2, tp.getPageCur());
		assertEquals(4, tp.getItemBeg());
		// Page two starts at item 4, so tile 3 is item 7; a row down adds two, giving item 9 on
		// page three.
		tp.setTileCurInPage(3);
		assertEquals(7, tp.getItemCur());
		tp.dn();	// one row down leaves the page
		assertEquals(9, tp.getItemCur());
		assertEquals(3, tp.getPageCur());
		assertEquals(1, tp.getTileCur());
		assertEquals(2, tp.getPageHasItemCnt());

		// Paging up keeps tile 1, so page two gives item 4 + 1 = 5.
		tp.pgUp();
		assertEquals(5, tp.getItemCur());
		tp.home();
		tp.pgUp();	// no page before the first
		assertEquals(0, tp.getItemCur());
		tp.end();
		assertEquals(9, tp.getItemCur());
	}
}
