/*
 * Runs a popup that lets the user pick a tile layout from a 5 × 5 grid of labels. Hovering a label
 * shades every label whose two digits are no larger than its own, and clicking a label writes the
 * ordinal of a TileLayout.LYTYPE constant into an IntegerProperty held by the caller, then closes
 * the window. The caller hands that property over through setLyTypeProp. initialize paints the
 * starting grid and wires the hover and click handlers, and afterInit adds a focus listener so the
 * window also closes when it loses focus. Every way out of the popup ends in onClose, which closes
 * the Stage returned by getStage().
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.IntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import elbelor.fx.MyFxSceneController;
import elbelor.mview.vm.TileLayout;

/**
 * Besides the injected controls, the only state kept here is the reference to the caller's
 * property, so the chosen layout leaves this class only through writes to that property. The class
 * overrides initialize and afterInit from MyFxSceneController and uses its getStage() to reach the
 * window it closes.
 */
public class PopLayoutEditorController extends MyFxSceneController {


    /**
     * Caller-owned target for the picked layout, stored as an enum ordinal rather than as the enum
     * constant itself. It stays null until setLyTypeProp runs. If a click arrives before that,
     * _lyTypeProp.set throws a NullPointerException inside the handler, onClose is not reached,
     * and the popup stays open.
     */
    private IntegerProperty _lyTypeProp=null;


    /**
     * Keeps the reference itself, not a copy of the current value, so each later write from a
     * click handler lands in the same property object the caller holds. Anything the caller has
     * bound or attached to it reacts to that write. Calling this again redirects later clicks to
     * the new property; passing null brings back the null case described on the field.
     */
    public void setLyTypeProp(IntegerProperty lyTypeProp){
        // Assignment only: nothing is written to the property here, so the caller's current value
        // stays as it is until a cell is clicked.
        _lyTypeProp=lyTypeProp;
    }


    @FXML
    private AnchorPane fxApn;
    @FXML
    private Label lb11, lb21, lb31, lb41, lb51;
    /**
     * Cells with second digit 2. Hovering any of them shades the first two groups up to its first
     * digit, so lb42 covers 4 × 2 = 8 cells.
     */
    @FXML
    private Label lb12, lb22, lb32, lb42, lb52;
    /**
     * Cells with second digit 3. lb33 is the middle of the grid; it picks TILE_3X3, and its hover
     * shades 3 × 3 = 9 cells.
     */
    @FXML
    private Label lb13, lb23, lb33, lb43, lb53;
    /**
     * Cells with second digit 4. The diagonal cell here, lb44, is tied to the constant TILE4,
     * whose name has a different form from the TILE_AXB names used by its neighbours.
     */
    @FXML
    private Label lb14, lb24, lb34, lb44, lb54;
    /**
     * Cells with second digit 5, the last group. lb55 picks TILE5, and its hover is the one case
     * that shades all 25 cells.
     */
    @FXML
    private Label lb15, lb25, lb35, lb45, lb55;


    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Starting picture: lb11 gray and the other 24 cells white. This is the same state the
        // lb11 hover handler produces, so the grid shows a 1 × 1 selection before the pointer
        // first enters it. setStyle replaces the whole inline style, so each string must carry
        // both the border and the background.
        lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
        // White marks a cell outside the shaded rectangle. The black border is repeated in both
        // the white and the gray style, so every cell stays outlined in either state.
        lb21.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb31.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb41.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
        // lb12 starts white even though it shares the first digit 1 with lb11. Only a cell with
        // both digits equal to 1 falls inside the starting 1 × 1 rectangle.
        lb12.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb22.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb32.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb42.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb13.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb23.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb33.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb14.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb24.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
        // Every block in this method lists the labels in the same order: the five with second
        // digit 1, then 2, and so on. The same position therefore always addresses the same label,
        // which makes it easier to compare blocks when editing.
        lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
        lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");

        // Hovering a cell highlights the rectangle from the top-left cell to the hovered one
        lb11.setOnMouseEntered(event -> {
            // Each hover handler rewrites all 25 labels instead of only the cells that changed.
            // The result therefore depends only on which cell is hovered, not on what was shaded
            // before. For a hovered lbXY, a cell is gray exactly when its first digit is at most X
            // and its second digit at most Y. Here X = Y = 1, so only lb11 is gray. No handler
            // resets the grid when the pointer leaves a cell, so the last shading stays in place.
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            // Changing the look means editing the same string in 26 places (this method's starting
            // block and 25 handlers), 26 × 25 = 650 setStyle calls in total.
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb21 keeps the second digit at 1 and allows the first digit up to 2. lb11 and
        // lb21 turn gray, 2 × 1 = 2 cells, and the other 23 turn white. A click on the same cell
        // picks TILE_PAIR_H.
        lb21.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            // The hovered cell itself is always among the gray cells, because both of its digits
            // equal the hovered values.
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb31 turns lb11, lb21 and lb31 gray, three cells, and sets lb41 and lb51 white.
        // Because every label is rewritten, any wider shading left by an earlier hover on lb41 or
        // lb51 is cleared.
        lb31.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb41 shades 4 × 1 = 4 cells, lb11 to lb41, leaving only lb51 white among the
        // second-digit-1 cells. A click here stores TILE_2PAIR, a name that does not repeat the 4
        // and 1 of the label, while the hover still draws four cells in a line.
        lb41.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb51 shades the whole second-digit-1 group, all five cells, and sets every cell
        // with second digit 2 or higher white. It is the widest hover that still stays within a
        // single group.
        lb51.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb12 moves along the second digit instead of the first. lb11 and lb12 turn
        // gray, 1 × 2 = 2 cells, while lb21 stays white even though it sits next to lb11 in the
        // naming. A click here picks TILE_PAIR_V, the counterpart of the TILE_PAIR_H picked by
        // lb21.
        lb12.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            // lb12 is the sixth label in every block. In this block it is gray because both its
            // digits (1 and 2) are within the hovered values.
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb22 shades a 2 × 2 block of four cells: lb11, lb21, lb12 and lb22. Every cell
        // with a digit of 3 or more must stay white here, or the shading no longer matches the
        // TILE_QUAD layout a click on lb22 writes.
        lb22.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb32 gives 3 × 2 = 6 gray cells: lb11, lb21 and lb31 from the first group and
        // lb12, lb22 and lb32 from the second. The remaining three groups are all white.
        lb32.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            // For the hovered cell the rule compares its digits with themselves, 3 ≤ 3 and 2 ≤ 2,
            // which is why it always ends up gray.
            lb32.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb42 allows the first digit up to 4 and the second up to 2, so eight cells are
        // gray. lb51 and lb52 stay white as the fifth members of the two shaded groups.
        lb42.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb52 fills the first two groups completely, 5 × 2 = 10 gray cells. The same
        // cell writes TILE_5X2 when clicked, so hover count and constant name agree.
        lb52.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });

        // Hovering lb13 shades only first-digit-1 cells from the first three groups, lb11, lb12
        // and lb13, which is 1 × 3 = 3 cells. Every label with first digit 2 or more is white,
        // including lb21 and lb22.
        lb13.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb23 shades six cells, the first two members of each group for second digits 1
        // to 3. A click stores TILE_2X3, whose numbers follow the label's digits in order.
        lb23.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb33 shades nine cells. When editing this block, the gray lines must be exactly
        // those with both digits at most 3. Otherwise the hover preview and the TILE_3X3 value
        // written by a click on lb33 disagree.
        lb33.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb43 shades 4 × 3 = 12 cells. lb51, lb52 and lb53 stay white as the fifth
        // member of each shaded group, and the groups for second digits 4 and 5 are fully white.
        lb43.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb53 shades all of the first three groups, 15 cells, and turns the last ten
        // white. It picks TILE_5X3 on click.
        lb53.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb14 shades the first member of four groups, lb11 through lb14, 1 × 4 = 4
        // cells. lb15 stays white as the only first-digit-1 cell outside the range.
        lb14.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb24 shades 2 × 4 = 8 cells, the first two members of the groups for second
        // digits 1 to 4. The fifth group stays entirely white.
        lb24.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb34 shades 3 × 4 = 12 cells. Compared with lb33, the extra gray lines are
        // lb14, lb24 and lb34 in the fourth group.
        lb34.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb44 shades 4 × 4 = 16 cells, leaving white only the fifth member of each of
        // the first four groups and the whole fifth group, nine cells. A click writes TILE4.
        lb44.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb54 shades the first four groups completely, 20 cells, so only the five cells
        // with second digit 5 are white. A click stores TILE_5X4.
        lb54.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });


        // Hovering lb15 shades the first member of every group, five cells running through lb11 to
        // lb15, and whitens the other 20. A click stores TILE_1X5.
        lb15.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb25 shades the first two members of all five groups, 2 × 5 = 10 cells. The
        // first digits 3 to 5 are white everywhere.
        lb25.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb35 shades 3 × 5 = 15 cells, the first three members of every group. Each
        // group's fourth and fifth members are white.
        lb35.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb45 shades 4 × 5 = 20 cells. Only the fifth member of each group, lb51 through
        // lb55, stays white.
        lb45.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: white;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: white;");
        });
        // Hovering lb55 shades all 25 cells. It is the one block with no white line, matching the
        // TILE5 value a click on lb55 writes.
        lb55.setOnMouseEntered(event -> {
            lb11.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb21.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb31.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb41.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb51.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb12.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb22.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb32.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb42.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb52.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb13.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb23.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb33.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb43.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb53.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb14.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb24.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb34.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb44.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb54.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb15.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb25.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb35.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb45.setStyle("-fx-border-color: black; -fx-background-color: gray;");
            lb55.setStyle("-fx-border-color: black; -fx-background-color: gray;");
        });

        // Each click handler follows the same pattern: write the ordinal of this cell's enum
        // constant into the shared property, then close. The stored integer is the constant's
        // position in the declaration of TileLayout.LYTYPE. Reordering or inserting constants
        // there changes which layout each number means for any code that maps it back, for example
        // through LYTYPE.values()[n].
        lb11.setOnMouseClicked(event -> {
            // _lyTypeProp is read when the click happens, not when the handler is registered, so
            // setLyTypeProp may run after initialize as long as it comes before the first click.
            // With the standard JavaFX property classes, listeners fire inside set, before onClose
            // runs. Setting the value the property already holds fires no change listener.
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_FULL.ordinal());
            // Closing comes only after the write succeeds. If set throws, for example because the
            // property was never supplied or, for the standard property classes, because it is
            // bound, the popup stays open.
            onClose();
        });
        // lb21 stores TILE_PAIR_H, one step along the first digit from lb11.
        lb21.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_PAIR_H.ordinal());
            onClose();
        });
        // lb31 stores TILE_3X1; its numbers follow the label's digits in the same order.
        lb31.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_3X1.ordinal());
            onClose();
        });
        // lb41 stores TILE_2PAIR. The label's digits 4 and 1 do not appear in this constant's
        // name, so the digit rule cannot be used to read this mapping back.
        lb41.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_2PAIR.ordinal());
            onClose();
        });
        // lb51 stores TILE_5X1, the widest choice within the second-digit-1 group.
        lb51.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_5X1.ordinal());
            onClose();
        });
        // lb12 stores TILE_PAIR_V, one step along the second digit from lb11.
        lb12.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_PAIR_V.ordinal());
            onClose();
        });
        // lb22 stores TILE_QUAD, the layout previewed by the four-cell 2 × 2 hover.
        lb22.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_QUAD.ordinal());
            onClose();
        });
        // lb32 stores TILE_3X2, matching its six-cell preview.
        lb32.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_3X2.ordinal());
            onClose();
        });
        // lb42 stores TILE_4X2, matching its eight-cell preview.
        lb42.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_4X2.ordinal());
            onClose();
        });
        // lb52 stores TILE_5X2, the choice that fills the first two groups.
        lb52.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_5X2.ordinal());
            onClose();
        });
        // lb13 stores TILE_1X3. Its mirror lb31 stores TILE_3X1, so swapping the digits swaps the
        // numbers in the name.
        lb13.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_1X3.ordinal());
            onClose();
        });
        // lb23 stores TILE_2X3, matching its six-cell preview.
        lb23.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_2X3.ordinal());
            onClose();
        });
        // lb33 stores TILE_3X3, the centre cell of the grid.
        lb33.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_3X3.ordinal());
            onClose();
        });
        // lb43 stores TILE_4X3, matching its twelve-cell preview.
        lb43.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_4X3.ordinal());
            onClose();
        });
        // lb53 stores TILE_5X3, the choice that fills the first three groups.
        lb53.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_5X3.ordinal());
            onClose();
        });
        // lb14 stores TILE_1X4, four cells in a line along the second digit.
        lb14.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_1X4.ordinal());
            onClose();
        });
        // lb24 stores TILE_2X4, matching its eight-cell preview.
        lb24.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_2X4.ordinal());
            onClose();
        });
        // lb34 stores TILE_3X4, matching its twelve-cell preview.
        lb34.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_3X4.ordinal());
            onClose();
        });
        // lb44 stores TILE4, not a constant in the TILE_AXB form. Code that reads the ordinal back
        // must handle this name as it stands.
        lb44.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE4.ordinal());
            onClose();
        });
        // lb54 stores TILE_5X4, the choice that fills the first four groups.
        lb54.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_5X4.ordinal());
            onClose();
        });
        // lb15 stores TILE_1X5, the first member of every group.
        lb15.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_1X5.ordinal());
            onClose();
        });
        // lb25 stores TILE_2X5, matching its ten-cell preview.
        lb25.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_2X5.ordinal());
            onClose();
        });
        // lb35 stores TILE_3X5, matching its fifteen-cell preview.
        lb35.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_3X5.ordinal());
            onClose();
        });
        // lb45 stores TILE_4X5, matching its twenty-cell preview.
        lb45.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE_4X5.ordinal());
            onClose();
        });
        // lb55 stores TILE5, the only choice whose preview shades the full grid.
        lb55.setOnMouseClicked(event -> {
            _lyTypeProp.set(TileLayout.LYTYPE.TILE5.ordinal());
            onClose();
        });

    }

    /**
     * This work needs the window, unlike initialize, which only touches labels. getStage() must
     * return a non-null Stage here, or stage.focusedProperty() throws a NullPointerException and
     * no close-on-focus-loss behaviour is set up.
     */
    @Override
    public void afterInit(){
        // The parent's afterInit runs first, so its setup is in place before this popup adds its
        // own listener.
        super.afterInit();

        // A local variable is enough: the listener below does not capture it and calls onClose,
        // which fetches the stage again.
        Stage stage=getStage();
        // Close the popup once its window loses focus
        stage.focusedProperty().addListener(new ChangeListener<Boolean>() {
            // JavaFX calls changed with the observable, then the old value, then the new value. So
            // onHidden holds the previous focus state and onShown the new one, whatever their
            // names suggest.
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean onHidden, Boolean onShown) {
                // A ChangeListener fires only when the value actually changes, so an old value of
                // true means focus just went from true to false: the window lost focus. Gaining
                // focus has an old value of false and is ignored. Unboxing cannot fail here,
                // because the values come from a boolean property and are never null.
                if (onHidden) {
                    // Closing on focus loss writes nothing to _lyTypeProp, so dismissing the popup
                    // this way leaves the caller's previous layout value unchanged.
                    onClose();
                }
            }
        });

    }

    @FXML
    public void onClose() {
        // The stage is fetched on each call instead of being stored in a field, so the window
        // returned by getStage() at that moment is the one closed.
        Stage stage=getStage();
        // close() hides the window without touching the property. By the time this runs from a
        // click, the layout value has already been written.
        stage.close();
    }


}
