/*
 * Shows an enlarged piece of a snapshot of the zoom pane inside a box that can be moved and
 * resized, laid over the owner pane. The constructor stacks an ImageView under a Canvas in a
 * StackPane added to the owner. show takes the snapshot and sets the MAG mouse mode; select
 * decides from a press point whether later move calls drag or resize the box; draw recomputes the
 * image viewport and overlay after each change. setZoomPane must be called before show, since show
 * and draw both read the zoom pane.
 */
package elbelor.mview.vm;

import javafx.geometry.Rectangle2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import elbelor.fx.MyFxGui;
import elbelor.geom.Rc;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;
import elbelor.vm.StageModeMgr;

/**
 * 放大镜
 * <br><br>
 * 放大镜区域指定后, 实际是复制放大镜区域在视口平面上的图层.
 * 例如当前放大镜的窗口宽和高设定为宽d和高h的矩形A,
 * 对它进行适当放大后比例为z(可能大于1, 也可能小于1), 则需要在视口图层上取宽为d/z, 高为h/z的区域作为放大后的显示区域.
 * 放大镜区域可以通过移动左上角位置或拖拽右下角改变宽w和高h, 达到移动和缩放的目的.
 */
public class Magnifier {
	/**
	 * 放大镜默认窗口宽度
	 */
	public final double MAGNIFIER_DFLT_W=500.0;

	/**
	 * 放大镜默认窗口高度
	 */
	public final double MAGNIFIER_DFLT_H=400.0;

	/**
	 * 放大镜默认放大比例
	 */
	public final double MAGNIFIER_DFLT_Z=2.0;

	/**
	 * 放大镜窗口宽度
	 */
	private double width=MAGNIFIER_DFLT_W;
	public double getWidth(){return width;}

	/**
	 * 放大镜窗口高度
	 */
	private double height=MAGNIFIER_DFLT_H;
	public double getHeight(){return height;}

	/**
	 * 放大镜放大比率
	 */
	private double zoomRate=MAGNIFIER_DFLT_Z;
	public double getZoomRate(){return zoomRate;}

	/**
	 * 设置放大镜放大比率
	 */
	public void setZoomRate(double z){
		// No range check is made; draw divides the box size by this value, so 2.0 shows a source
		// region half as wide and high as the box, and 0.5 one twice as large.
		this.zoomRate=z;
	}

	/**
	 * 上级面板(视口)
	 */
	private Pane opn=null;

	/**
	 * 上级面板(视口), 为放大源
	 */
	private Pane zpn=null;
	/**
	 * Must be set before show or move: show snapshots this pane and draw reads its size to map
	 * stage offsets into image pixels.
	 */
	public void setZoomPane(Pane zpn){this.zpn=zpn;}

	/**
	 * 层级窗格
	 */
	private StackPane stkpn=new StackPane();

	/**
	 * 图片
	 */
	private ImageView iv=new ImageView();

	/**
	 * 画布
	 */
	private Canvas cv=new Canvas();

	/**
	 * 参考区域
	 */
	private Rc stage=null;

	/**
	 * 设置参考区域
	 */
	public void setStage(double x, double y, double w, double h){
		// The reference rect is created once and then updated in place, so move and draw always
		// read the latest stage bounds.
		if (stage==null){
			stage=new Rc(x, y, w, h);
		} else {
			stage.x=x;
			stage.y=y;
			stage.w=w;
			stage.h=h;
		}
	}

	/**
	 * 构造函数
	 */
	public Magnifier(Pane opn, double stgx, double stgy, double stgw, double stgh){
		this.opn=opn;
		setStage(stgx, stgy, stgw, stgh);
		// Pane, image fit size and canvas all start at the default 500 by 400; the resize branch
		// of move keeps the three in step.
		stkpn.setPrefWidth(width);
		stkpn.setPrefHeight(height);
		iv.setFitWidth(width);
		iv.setFitHeight(height);
		cv.setWidth(width);
		cv.setHeight(height);
		opn.getChildren().add(stkpn);
		stkpn.setLayoutX(stgx);
		stkpn.setLayoutY(stgy);
		stkpn.getChildren().add(iv);
		stkpn.getChildren().add(cv);
		iv.setLayoutX(0.0);
		iv.setLayoutY(0.0);
		cv.setLayoutX(0.0);
		cv.setLayoutY(0.0);

		// The cursor change goes to whichever main stage instance is active when the event fires,
		// not one captured here.
		stkpn.setOnMouseEntered(e->{
			GlobalVariables gv=GlobalVariables.getInstance();
			MainStgInst msi=gv.getActiveMainStgInst();
			msi.setLyScnCursor(MainStgInst.MVCURSOR.TRANSPARENT);
		});
		stkpn.setOnMouseExited(e->{
			GlobalVariables gv=GlobalVariables.getInstance();
			MainStgInst msi=gv.getActiveMainStgInst();
			msi.setLyScnCursor(MainStgInst.MVCURSOR.NONE);
		});
	}

	/**
	 * 释放资源
	 */
	public void release(){
		opn.getChildren().remove(stkpn);
	}

	/**
	 * 显示自身, 要同时初始化图片, 重绘背景
	 */
	public void show(){
		StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.MAG);
		stkpn.setLayoutX(stage.x);
		stkpn.setLayoutY(stage.y);
		stkpn.setVisible(true);
		// The snapshot is taken once per show, so later changes in the zoom pane appear only after
		// show is called again.
		iv.setImage(zpn.snapshot(null, null));
		draw(0.0, 0.0);
	}

	/**
	 * 隐藏自身
	 */
	public void hide(){
		//取消放大镜
		StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.DFT);
		stkpn.setVisible(false);
		iv.setImage(null);
		System.gc();
	}

	/**
	 * 是否显示
	 */
	public boolean isShown(){
		return stkpn.isVisible();
	}

	/**
	 * 是否选中
	 */
	public boolean isSelected(){
		return bSelected;
	}

	/**
	 * 是否被选中
	 */
	private boolean bSelected=false;

	/**
	 * 是否被拖拽放大
	 */
	private boolean bResizing=false;

	/**
	 * 选中移动时, 与左上角的偏移X
	 */
	private double moveOffsX=0.0;

	/**
	 * 选中移动时, 与左上角的偏移Y
	 */
	private double moveOffsY=0.0;

	/**
	 * 选中, 点中右下角区域时为拖拽改变大小, 否则为移动
	 */
	public boolean select(double x, double y){
		// Hit test against the box's laid-out bounds; the 20-pixel corner square, which draw marks
		// with a white triangle, is tested first so it wins over the plain inside test, and a
		// point outside both leaves the box unselected.
		bSelected=false;
		double lx=stkpn.getLayoutX();
		double ly=stkpn.getLayoutY();
		double lw=stkpn.getWidth();
		double lh=stkpn.getHeight();

		if (x>=lx+lw-20 && y>=ly+lh-20 && x<=lx+lw && y<=ly+lh){
			bResizing=true;
			bSelected=true;
		} else if (x>=lx && y>=ly && x<=lx+lw && y<=ly+lh){
			bResizing=false;
			// The grab offset stops the box jumping to the pointer: pressing at 130,140 on a box
			// at 100,100 stores 30,40, so a later move to 300,300 puts the corner at 270,260.
			moveOffsX=x-lx;
			moveOffsY=y-ly;
			bSelected=true;
		}

		return bSelected;
	}

	/**
	 * 解除选中
	 */
	public void deselect(){
		bSelected=false;
		bResizing=false;
		moveOffsX=0.0;
		moveOffsY=0.0;
	}

	/**
	 * 移动左上角的起点(长宽不变), 或拖拽时以右下角改变长宽<br>
	 */
	public void move(double x, double y){
		// Resizing keeps the top-left corner fixed and takes the pointer as the new bottom-right;
		// each side is raised to 60, then capped at the stage size, so a drag 20 pixels right of
		// the corner gives a 60-wide box.
		if (bResizing){
			double lx1=stkpn.getLayoutX();
			double ly1=stkpn.getLayoutY();
			double lx2=x;
			double ly2=y;
			double lw=lx2-lx1;
			double lh=ly2-ly1;
			if (lw<60.0){
				lw=60.0;
			}
			if (lh<60.0){
				lh=60.0;
			}
			if (lw>stage.w){
				lw=stage.w;
			}
			if (lh>stage.h){
				lh=stage.h;
			}

			stkpn.setPrefWidth(lw);
			stkpn.setPrefHeight(lh);
			iv.setFitWidth(lw);
			iv.setFitHeight(lh);
			cv.setWidth(lw);
			cv.setHeight(lh);
			width=lw;
			height=lh;
			// Offsets passed to draw are relative to the stage origin, which is how draw locates
			// the box within the snapshot.
			draw(lx1-stage.x, ly1-stage.y);
		} else {
			double mx=x-moveOffsX;
			double my=y-moveOffsY;
			stkpn.setLayoutX(mx);
			stkpn.setLayoutY(my);
			draw(mx-stage.x, my-stage.y);
		}
	}

	/**
	 * 鼠标滚轮事件
	 */
	protected void onMouseWheel(double delta, double x, double y, boolean bControlKey, boolean bAltKey, boolean bShiftKey){
	}

	/**
	 * 重画背景
	 */
	private void draw(double x, double y){
		double sw=zpn.getWidth();
		double sh=zpn.getHeight();
		double vw=width/zoomRate;
		double vh=height/zoomRate;
		// Scales the stage offset into the pane's width, then shifts by half the size difference
		// to centre the source region under the box; with width 500, zoom 2, x 100 and equal pane
		// and stage width 1000, vw is 250 and vx is 225, centred on 350, the box's centre.
		double vx=sw*(x/stage.w)+(width-vw)/2.0;
		double vy=sh*(y/stage.h)+(height-vh)/2.0;

		iv.setViewport(new Rectangle2D(vx, vy, vw, vh));
		// The viewport has the same aspect as the box, so fitting it to width by height keeps
		// proportions.
		iv.setPreserveRatio(true);

		GraphicsContext gc=cv.getGraphicsContext2D();
		gc.clearRect(0.0, 0.0, width, height);
		gc.setStroke(Color.rgb(250, 250, 250));
		gc.setLineWidth(2.0);
		gc.strokeRect(1.0, 1.0, width-2, height-2);

		MyFxGui.PosText info=new MyFxGui.PosText(String.format("z: %.01f", zoomRate), 10.0, 20.0);
		MyFxGui.shadowText(gc, Color.WHITE, Color.BLACK, info);
		gc.setFill(Color.rgb(250, 250, 250));
		// The white triangle marks the same 20-pixel corner that select treats as the resize
		// handle.
		gc.fillPolygon(new double[]{width, width-20., width}, new double[]{height, height, height-20.}, 3);
		gc.setLineWidth(1.0);
		gc.beginPath();
		// A tiny cross marks the box centre, the point the viewport is centred on.
		gc.moveTo(width/2-1, height/2-1);
		gc.lineTo(width/2+1, height/2+1);
		gc.moveTo(width/2+1, height/2-1);
		gc.lineTo(width/2-1, height/2+1);
		gc.stroke();
	}
}
