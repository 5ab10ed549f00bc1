/*
 * An editable filter condition: the field choice decides which operators are offered, and the
 * field and operator together pick a value kind. rebuildValueEditor fills valueBox with the inputs
 * that kind needs. Every input change goes through fire, which notifies onChange unless load is
 * running. buildFilter reads the live inputs into a Condition.Value and passes them, with the
 * field and operator, to Condition.build. load restores a saved spec under the loading flag, so
 * its steps are not reported one by one.
 */
package com.callera.ui.filter;

import com.callera.filter.Condition;
import com.callera.filter.Filter;
import com.callera.library.LibraryService;
import com.callera.ui.components.AppButton;
import com.callera.ui.components.NumberField;
import com.callera.ui.tags.TagPicker;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.util.StringConverter;

/**
 * One editable row: a field choice, an operator, and the input that operator
 * needs. It assembles a {@link Condition.Value} and leaves building the filter from it
 * to {@link Condition#build}.
 */
class ConditionRow extends HBox {

    /** Callbacks to the enclosing builder: add an "and" or "or" condition, and remove this row. */
    interface Actions {
        void and(ConditionRow row);

        void or(ConditionRow row);

        void remove(ConditionRow row);
    }

    private final LibraryService library;
    private final Runnable onChange;
    private final ChoiceBox<Condition.Field> fieldChoice = choiceBox(f -> f.label);
    private final ChoiceBox<Condition.Operator> operatorChoice = choiceBox(o -> o.label);
    private final HBox valueBox = new HBox(8);

    // Live value-input state, rebuilt whenever the value kind changes.
    private Condition.ValueKind currentKind;
    /**
     * Stays null until a tag is picked or loaded, and every full rebuild clears it, so a tag never
     * carries over into a new value kind.
     */
    private Integer tagId;
    private AppButton tagButton;
    private CheckBox subTags;
    private TextField textInput;
    private ChoiceBox<String> choice;
    private DatePicker fromPicker;
    private DatePicker toPicker;
    /**
     * True only inside load. While it is set, fire does not call onChange, so restoring a spec
     * does not report each half-set state.
     */
    private boolean loading;

    ConditionRow(LibraryService library, Runnable onChange, Actions actions) {
        this.library = library;
        this.onChange = onChange;

        getStyleClass().add("condition-row");
        setSpacing(10);
        setAlignment(Pos.CENTER_LEFT);
        valueBox.setAlignment(Pos.CENTER_LEFT);

        fieldChoice.getItems().setAll(Condition.Field.values());
        // The defaults are set before the listeners below are attached, so building a row never
        // calls onChange.
        fieldChoice.setValue(Condition.Field.TAG);
        operatorChoice.getItems().setAll(Condition.Field.TAG.operators);
        operatorChoice.setValue(Condition.Field.TAG.operators.get(0));

        fieldChoice.valueProperty().addListener((obs, old, field) -> {
            if (field == null) return;
            // A new field has its own operator list, so the first operator is selected for it.
            operatorChoice.getItems().setAll(field.operators);
            operatorChoice.setValue(field.operators.get(0));
            // The rebuild is forced because the new field may share a value kind with the old one,
            // yet must not keep the old field's tag or text.
            rebuildValueEditor(true);
            fire();
        });
        operatorChoice.valueProperty().addListener((obs, old, op) -> {
            if (op == null) return;
            // Unforced: if the new operator needs the same value kind, the typed input survives
            // and only the unit label changes. For example, switching between two DAYS operators
            // keeps the typed number.
            rebuildValueEditor(false);
            fire();
        });
        // currentKind is still null here, so this always builds the first editor, for TAG.
        rebuildValueEditor(true);

        FlowPane controls = new FlowPane(10, 8);
        controls.getChildren().addAll(fieldChoice, operatorChoice, valueBox);
        controls.setAlignment(Pos.CENTER_LEFT);
        // With a preferred wrap of 900, the field, operator and value wrap onto new lines in
        // narrow rows.
        controls.setPrefWrapLength(900);
        controls.setMinWidth(0);
        // Only the controls grow, so the and, or and close buttons keep their size at the end of
        // the row.
        HBox.setHgrow(controls, Priority.ALWAYS);

        getChildren().addAll(
                controls,
                hint(AppButton.ghost("and", () -> actions.and(this)).small(),
                        "Add a condition that must also match"),
                hint(AppButton.ghost("or", () -> actions.or(this)).small(),
                        "Add a condition that can match instead"),
                AppButton.icon("close", "Remove this condition", () -> actions.remove(this)));
    }

    void focus() {
        fieldChoice.requestFocus();
    }

    // ---- filter construction ------------------------------------------------------

    Optional<Filter> buildFilter() {
        return Condition.build(fieldChoice.getValue(), operatorChoice.getValue(), value());
    }

    // ---- value loading ------------------------------------------------------------

    void load(Condition.Spec spec) {
        // The finally block resets this flag even if a step throws, so later edits are still
        // reported.
        loading = true;
        try {
            fieldChoice.setValue(spec.field());
            operatorChoice.setValue(spec.operator());
            // Setting a field equal to the current one triggers no listener, so the editor is
            // rebuilt explicitly to be sure the inputs exist and are reset.
            rebuildValueEditor(true);
            Condition.Value v = spec.value();
            // setTag also writes the tag's path onto the button when the kind is TAG.
            if (v.tagId() != null) setTag(v.tagId());
            if (subTags != null) subTags.setSelected(v.includeSubTags());
            if (textInput != null) textInput.setText(v.text());
            // An empty or null text leaves the default choice (the first format or PORTRAIT)
            // selected.
            if (choice != null && v.text() != null && !v.text().isEmpty()) choice.setValue(v.text());
            if (fromPicker != null) fromPicker.setValue(v.from());
            if (toPicker != null) toPicker.setValue(v.to());
        } finally {
            loading = false;
        }
    }

    // ---- value editor -------------------------------------------------------------

    /** Assembles the current input — every value-bearing input flows in, whatever the field. */
    private Condition.Value value() {
        // Text comes from textInput if there is one, otherwise from choice, otherwise "", so TAG
        // and date kinds pass an empty string.
        String text = textInput != null ? textInput.getText()
                : (choice != null ? choice.getValue() : "");
        return new Condition.Value(
                tagId,
                subTags == null || subTags.isSelected(),
                text,
                fromPicker == null ? null : fromPicker.getValue(),
                toPicker == null ? null : toPicker.getValue());
    }

    private void fire() {
        if (!loading) onChange.run();
    }

    private void rebuildValueEditor(boolean force) {
        var field = fieldChoice.getValue();
        // The value kind depends on both the field and the operator.
        var kind = field.valueKind(operatorChoice.getValue());
        // Unforced change that keeps the same value shape: just refresh the unit.
        if (!force && kind == currentKind) {
            updateUnit();
            return;
        }
        currentKind = kind;
        // References to the old inputs are dropped along with the nodes, so value() never reads a
        // control that is no longer shown.
        tagId = null;
        tagButton = null;
        subTags = null;
        textInput = null;
        choice = null;
        fromPicker = null;
        toPicker = null;
        valueBox.getChildren().clear();

        switch (kind) {
            case TAG -> {
                tagButton = AppButton.secondary("Choose tag…", this::pickTag).small();
                subTags = new CheckBox("incl. sub-tags");
                subTags.setSelected(true);
                subTags.setMinWidth(Region.USE_PREF_SIZE);
                subTags.setOnAction(e -> fire());
                valueBox.getChildren().addAll(tagButton, subTags);
            }
            case TEXT -> {
                textInput = new TextField();
                textInput.setPromptText("text");
                textInput.setPrefWidth(200);
                textInput.textProperty().addListener((o, old, v) -> fire());
                valueBox.getChildren().add(textInput);
            }
            case INTEGER, DAYS -> {
                // The argument is 30 for DAYS and 0 for INTEGER. INTEGER is then blanked, so it
                // starts empty, while DAYS keeps what NumberField set.
                textInput = new NumberField(kind == Condition.ValueKind.DAYS ? 30 : 0);
                if (kind == Condition.ValueKind.INTEGER) textInput.setText("");
                textInput.textProperty().addListener((o, old, v) -> fire());
                // The unit label carries the condition-unit style class, which updateUnit uses to
                // find it.
                valueBox.getChildren().addAll(textInput, unitLabel());
            }
            case DATE, DATE_RANGE -> {
                fromPicker = datePicker();
                valueBox.getChildren().add(fromPicker);
                if (kind == Condition.ValueKind.DATE_RANGE) {
                    toPicker = datePicker();
                    valueBox.getChildren().addAll(muted("and"), toPicker);
                }
            }
            case FORMAT -> {
                // Formats are shown in upper case, but the raw string is stored and passed on.
                choice = choiceBox(s -> s.toUpperCase(Locale.ROOT));
                choice.getItems().setAll(Condition.FORMATS);
                choice.setValue(Condition.FORMATS.get(0));
                choice.valueProperty().addListener((o, old, v) -> fire());
                valueBox.getChildren().add(choice);
            }
            case ORIENTATION -> {
                choice = choiceBox(Condition::orientationLabel);
                // Enum names are stored as the value, and orientationLabel gives the text that is
                // shown.
                choice.getItems().setAll(List.of(Filter.Orientation.values()).stream()
                        .map(Enum::name).toList());
                choice.setValue(Filter.Orientation.PORTRAIT.name());
                choice.valueProperty().addListener((o, old, v) -> fire());
                valueBox.getChildren().add(choice);
            }
            // Any other kind leaves valueBox empty, and value() then carries only defaults.
            default -> { }
        }
    }

    private Label unitLabel() {
        Label unit = muted(fieldChoice.getValue().unit(operatorChoice.getValue()));
        unit.getStyleClass().add("condition-unit");
        return unit;
    }

    private void updateUnit() {
        String unit = fieldChoice.getValue().unit(operatorChoice.getValue());
        // The unit label is found by its style class. Only INTEGER and DAYS editors have one, so
        // for other kinds this does nothing.
        valueBox.getChildren().stream()
                .filter(n -> n.getStyleClass().contains("condition-unit"))
                .forEach(n -> ((Label) n).setText(unit));
    }

    private void pickTag() {
        // A cancelled picker yields an empty Optional, which leaves the tag and the filter
        // unchanged.
        TagPicker.pickOne(library).ifPresent(tag -> {
            setTag(tag.id());
            fire();
        });
    }

    private void setTag(int id) {
        tagId = id;
        // tagButton is null when the current kind is not TAG. The id is still stored and will flow
        // into value().
        if (tagButton != null) tagButton.setText(library.tags().fullPath(id));
    }

    private DatePicker datePicker() {
        DatePicker picker = new DatePicker();
        picker.setPrefWidth(150);
        picker.setPromptText("date");
        picker.valueProperty().addListener((o, old, v) -> fire());
        return picker;
    }

    // ---- small UI helpers ---------------------------------------------------------

    private static Label muted(String text) {
        // A null text, such as a missing unit, shows as an empty label instead of failing.
        Label label = new Label(text == null ? "" : text);
        label.getStyleClass().add("muted-label");
        label.setMinWidth(Region.USE_PREF_SIZE);
        return label;
    }

    private static <T> ChoiceBox<T> choiceBox(Function<T, String> label) {
        ChoiceBox<T> box = new ChoiceBox<>();
        // USE_PREF_SIZE keeps the box from shrinking below its content when the FlowPane is
        // narrow.
        box.setMinWidth(Region.USE_PREF_SIZE);
        box.setConverter(new StringConverter<>() {
            @Override
            public String toString(T value) {
                return value == null ? "" : label.apply(value);
            }

            @Override
            public T fromString(String s) {
                return null;
            }
        });
        return box;
    }

    private static AppButton hint(AppButton button, String tooltip) {
        button.setTooltip(new Tooltip(tooltip));
        return button;
    }
}
