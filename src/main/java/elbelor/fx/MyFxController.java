package elbelor.fx;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of every FXML controller. create() loads a view; the owner places its root and then calls
 * afterInit().
 */
public abstract class MyFxController implements Initializable {
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	protected Stage stg = null;
	private Parent root = null;
	private MyFxController ownerCtr = null;

	/**
	 * Loads the FXML and returns its controller with stage, owner and root set. Stage and owner
	 * are set before initialize() runs. No Scene is made and afterInit() is not called.
	 */
	public static MyFxController create(URL fxml, Stage stage, MyFxController owner) {
		FXMLLoader loader = newLoader(fxml, stage, owner);
		Parent root = load(loader, fxml);
		MyFxController ctr = loader.getController();
		if (ctr != null)
			ctr.root = root;
		return ctr;
	}

	/**
	 * A loader whose controller factory hands stage and owner to the new controller.
	 */
	static FXMLLoader newLoader(URL fxml, Stage stage, MyFxController owner) {
		FXMLLoader loader = new FXMLLoader(fxml);
		loader.setControllerFactory(cls -> {
			try {
				var cons = cls.getDeclaredConstructor();
				cons.setAccessible(true);
				Object o = cons.newInstance();
				if (o instanceof MyFxController) {
					((MyFxController) o).stg = stage;
					((MyFxController) o).ownerCtr = owner;
				}
				return o;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create controller " + cls.getName(), e);
			}
		});
		return loader;
	}

	static Parent load(FXMLLoader loader, URL fxml) {
		try {
			return loader.load();
		} catch (IOException e) {
			LoggerFactory.getLogger(MyFxController.class).error("FXML load failed : {}", fxml, e);
			throw new IllegalStateException("FXML load failed : " + fxml, e);
		}
	}

	void setRoot(Parent root) {
		this.root = root;
	}

	public Parent getRoot() {
		return root;
	}

	public Stage getStage() {
		return stg;
	}

	public MyFxController getOwnerController() {
		return ownerCtr;
	}

	public void setOwnerController(MyFxController owner) {
		this.ownerCtr = owner;
	}

	/**
	 * Called by the owner once the root is in place (sizes and scene are then known).
	 */
	public abstract void afterInit();
}
