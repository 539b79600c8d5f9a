/*
 * Builds and drives a Vaadin form for viewing and editing one job. The constructor lays out every
 * field, binds it to the JobBean property of the same name, and tags most items with the job types
 * or tab they belong to, so that updateView shows only what fits the current tab and type.
 * Selecting a name loads the job from NameData through nameSelected into setValue. Saving goes
 * through valueChanged, which sends JobCommand messages, while mode changes and the start/stop
 * buttons send JobControl messages. Most methods read getData() and quietly do nothing until
 * setData has supplied it.
 */
package com.melrelix.web.panel

import com.melrelix.core.Configs
import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.core.Name
import com.melrelix.core.Property
import com.melrelix.core.TimeUtils
import com.melrelix.core.job.Job
import com.melrelix.core.job.JobConfirmValidator
import com.melrelix.core.job.JobModeValidator
import com.melrelix.core.job.Status
import com.melrelix.core.job.URLJob
import com.melrelix.core.job.VariableFormatter
import com.melrelix.core.security.ACL
import com.melrelix.messaging.message.JobCommand
import com.melrelix.messaging.message.JobControl
import com.melrelix.web.WebConfigs
import com.melrelix.web.component.ConfirmDialog
import com.melrelix.web.component.EventsField
import com.melrelix.web.component.Icon
import com.melrelix.web.component.IndeterminateCheckbox
import com.melrelix.web.component.JobModeField
import com.melrelix.web.component.JobStatusesField
import com.melrelix.web.component.PeriodField
import com.melrelix.web.component.PropertiesField
import com.melrelix.web.component.RadioButtonGroup
import com.melrelix.web.component.SchedulesField
import com.melrelix.web.component.TextArea
import com.melrelix.web.component.TextField
import com.melrelix.web.component.UserHostField
import com.melrelix.web.converter.FileConverter
import com.melrelix.web.converter.FileToURLConverter
import com.melrelix.web.converter.NameConverter
import com.melrelix.web.converter.URIConverter
import com.melrelix.web.converter.URLConverter
import com.melrelix.web.data.JobBean
import com.melrelix.web.data.NameData
import com.melrelix.web.util.DragDrop
import com.melrelix.web.util.HasName
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Modifiers
import com.melrelix.web.util.Notify
import com.melrelix.web.util.Tooltip
import com.melrelix.web.util.access
import com.melrelix.web.validator.CommandValidator
import com.melrelix.web.validator.EmailValidator
import com.melrelix.web.validator.FileValidator
import com.melrelix.web.validator.JDBCURIValidator
import com.melrelix.web.validator.NameValidator
import com.melrelix.web.validator.RequiredValidator
import com.melrelix.web.view.DesktopView
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.checkbox.CheckboxGroup
import com.vaadin.flow.component.dnd.DragSource
import com.vaadin.flow.component.dnd.DropTarget
import com.vaadin.flow.component.grid.GridSingleSelectionModel
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.orderedlayout.FlexComponent
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.component.tabs.Tab
import com.vaadin.flow.component.tabs.Tabs
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.renderer.TextRenderer
import com.vaadin.flow.data.value.ValueChangeMode
import java.util.TimeZone

/**
 * Job panel controller.
 */
class JobPanel :
    FormPanel<JobBean>(
        Intl.format("Job"),
        Icon.JOB,
        Intl.format("Select or create a job using the Jobs/Calendar panel."),
        Binder(JobBean::class.java)
    ),
    NameData.SelectListener,
    NameData.UpdateListener,
    HasName {

    /**
     * Used only to log a session that has no Modifiers attribute, when StatusControls is built.
     */
    private val logger = LogUtils.getLogger(JobPanel::class.java)

    /**
     * Remembers the last value chosen in typeField; createName starts new jobs with it, and it is
     * COMMAND until the user picks another type.
     */
    internal var lastType = Job.Type.COMMAND

    /**
     * Optional host view; when it is set, a history row clicked by the user also brings the output
     * panel to the front through it.
     */
    private var desktopView: DesktopView? = null
    /**
     * Receives the status picked in the history grid; while it is null, history selections have no
     * effect.
     */
    private var jobOutputPanel: JobOutputPanel? = null

    private val statusControls: StatusControls
    private val nameConverter: NameConverter
    private val nameValidator: NameValidator
    private val nameField: TextField
    private val nameFieldDragSource: DragSource<TextField>
    private val nameTarget: DropTarget<TextField>
    private val descriptionField: TextField
    /**
     * Created in setData from the connection's hazelcast instance; while it is null the
     * effective-mode hint stays empty and the status controls stay disabled.
     */
    private var modeValidator: JobModeValidator? = null
    internal val modeField: JobModeField
    internal val statusView: Tab
    internal val detailsView: Tab
    internal val views: Tabs
    internal val typeField: Select<Job.Type>
    private val userHostField: UserHostField
    private val commandValidator: CommandValidator
    private val commandField: TextField
    private val inputField: TextArea
    private val imageValidator: RequiredValidator
    private val imageField: TextField
    private val emailValidator: EmailValidator
    private val emailField: TextField
    private val subjectValidator: RequiredValidator
    private val subjectField: TextField
    private val messageField: TextArea
    private val uriValidator: JDBCURIValidator
    private val uriField: TextField
    private val sqlValidator: RequiredValidator
    private val sqlField: TextArea
    private val delayField: PeriodField
    private val urlValidator: RequiredValidator
    private val urlField: TextArea
    private val methodField: RadioButtonGroup<URLJob.Method>
    private val propertiesField: PropertiesField
    private val contentField: TextArea
    internal val outputField: TextField
    /**
     * Also created in setData; while it is null no confirmation label is shown and start/stop
     * actions never ask for confirmation.
     */
    private var confirmValidator: JobConfirmValidator? = null
    private val confirmField: IndeterminateCheckbox
    private val timeZoneField: Select<TimeZone>
    private val calendarValidator: NameValidator
    private val calendarField: TextField
    private val calendarTarget: DropTarget<TextField>
    private val accessField: CheckboxGroup<ACL.Permission>
    private val stateField: TextField
    private val historyField: JobStatusesField
    private val schedulesField: SchedulesField
    internal val eventsField: EventsField

    init {
        // Each section below builds one field, adds it with addFormItem (optionally limited to job
        // types or a tab) and binds it to the JobBean property named in bind.
        setId("job-panel")
        // Add controls
        statusControls = StatusControls()
        // The start/stop controls sit in the footer; updateView shows them only on the status tab.
        addFooterItem(statusControls)
        // Job name //
        nameConverter = NameConverter()
        nameValidator = NameValidator()
        nameField = TextField().apply {
            setId("job-panel-name")
            isRequired = true
        }
        nameField.setWidthFull()
        // The name item becomes the form's key field; renameJob later reads keyValue from it as
        // the job's previous name.
        addFormItem(nameField, Intl.format("Name")).also { item ->
            keyField = item
            item.setBinding(
                binder.forField(nameField)
                    .withConverter(nameConverter)
                    .withValidator(nameValidator)
                    .bind("name")
            )
            // Each edit that parses as a name rebuilds the properties list for that name and keeps
            // the properties the user entered; text that does not parse gives null and is ignored.
            nameField.addValueChangeListener {
                getName()?.also { name -> updateProperties(name) }
            }
            // Validation of the name starts off for new jobs so an empty field is not flagged at
            // once; the first blur switches it on and revalidates this binding. The required
            // fields below repeat this pattern.
            nameField.addBlurListener {
                nameValidator.active = true
                item.binding?.validate()
            }
        }
        // The name can be dragged out as a JOB; setEnabled lets it be dragged only while the panel
        // is disabled.
        nameFieldDragSource = DragDrop.createSource(nameField, DragDrop.Type.JOB)
        // Dropping a GROUP name onto the field replaces its text, which also fires the properties
        // refresh above.
        nameTarget = DragDrop.createTarget(nameField, DragDrop.Type.GROUP)
        nameTarget.addDropListener dropListener@{ event ->
            if (!DragDrop.isActive(nameTarget)) {
                return@dropListener
            }
            DragDrop.getValue(event)?.also { name ->
                access {
                    nameField.value = name.toString()
                }
            }
        }

        // Job description //
        descriptionField = TextField().apply {
            setId("job-panel-description")
            isClearButtonVisible = true
        }
        descriptionField.setWidthFull()
        addFormItem(descriptionField, Intl.format("Description")).also { item ->
            item.setBinding(binder.forField(descriptionField).bind("description"))
        }

        // Mode //
        modeField = JobModeField().apply {
            setId("job-panel-mode")
            // The mode field starts locked; its enabled state is later set by updateModeField.
            isLocked = true
        }
        modeField.setWidthFull()
        // Only changes the user makes send a JobControl; values set by code, such as loading a job
        // or undoing a failed command, must not send commands again.
        modeField.addValueChangeListener { event ->
            if (event.isFromClient) {
                updateJobMode(event.value)
            }
        }
        addFormItem(modeField, Intl.format("Mode")).also { item ->
            item.setBinding(binder.forField(modeField).bind("mode"))
            // canEnable is false here and for the tabs, so these items are handled apart from the
            // per-type items; the mode field's enabled state comes from updateModeField.
            item.canEnable = false
        }

        // Tabs //
        statusView = Tab(Intl.format("Status"))
        detailsView = Tab(Intl.format("Details"))
        views = Tabs(statusView, detailsView)
        // The tabs are a form item with an empty label; other items name statusView or detailsView
        // to pick the tab they show on.
        addFormItem(views, "").also { item ->
            item.canEnable = false
        }
        // Which items and controls are visible depends on both the selected tab and the mode, so
        // both changes rerun updateView.
        views.addSelectedChangeListener {
            updateView()
        }
        modeField.addValueChangeListener {
            updateView()
        }

        // Job type //
        typeField = Select<Job.Type>().apply {
            setId("job-panel-type")
            addClassName("bc-job-type")
            setItemLabelGenerator { it.label }
        }
        // With no argument this offers all non-internal types and selects the first of them.
        setJobTypes()
        // A null value leaves lastType unchanged, but the view is still refreshed so the items for
        // the new type are shown.
        typeField.addValueChangeListener { event ->
            event.value?.also { type ->
                lastType = type
            }
            updateView()
        }
        addFormItem(typeField, Intl.format("Type"), detailsView).also { item ->
            item.setBinding(binder.forField(typeField).bind("type"))
        }

        // User and host //
        userHostField = UserHostField().apply {
            setId("job-panel-user-host")
        }
        userHostField.setWidthFull()
        // Shown only for COMMAND jobs; the field itself also serves as the validator for the user
        // and host pair.
        addFormItem(userHostField, Intl.format("User/Host"), Job.Type.COMMAND).also { item ->
            item.setBinding(
                binder.forField(userHostField).asRequired()
                    .withValidator(userHostField).bind("userHost")
            )
        }

        // Command //
        commandValidator = CommandValidator()
        commandField = TextField().apply {
            setId("job-panel-command")
            // EAGER mode updates the value on every keystroke instead of waiting for blur.
            valueChangeMode = ValueChangeMode.EAGER
            isRequired = true
        }
        commandField.setWidthFull()
        // Listed for both COMMAND and CONTAINER jobs, so it stays visible when switching between
        // those two types.
        addFormItem(commandField, Intl.format("Command"), Job.Type.COMMAND, Job.Type.CONTAINER).also { item ->
            item.setBinding(
                binder.forField(commandField).withValidator(commandValidator)
                    .bind("command")
            )
            commandField.addBlurListener {
                commandValidator.active = true
                item.binding?.validate()
            }
        }
        // The instance is not kept; the drop listener it registers on the field lets a dragged
        // property be inserted at the cursor.
        PropertyTarget(commandField)

        // Input //
        inputField = TextArea().apply {
            setId("job-panel-input")
            isOneRow = true
            addClassName("bc-input")
            isClearButtonVisible = true
        }
        inputField.setWidthFull()
        addFormItem(inputField, Intl.format("Input"), Job.Type.COMMAND).also { item ->
            item.setBinding(binder.forField(inputField).bind("input"))
        }
        PropertyTarget(inputField)

        // Image //
        imageValidator = RequiredValidator()
        imageField = TextField().apply {
            setId("job-panel-image")
            isRequired = true
        }
        imageField.setWidthFull()
        addFormItem(imageField, Intl.format("Image"), Job.Type.CONTAINER).also { item ->
            item.setBinding(
                binder.forField(imageField).asRequired().withValidator(imageValidator)
                    .bind("image")
            )
            imageField.addBlurListener {
                imageValidator.active = true
                item.binding?.validate()
            }
        }

        // Email //
        emailValidator = EmailValidator(Intl.format("Invalid email address"))
        emailField = TextField().apply { setId("job-panel-email") }
        emailField.isRequired = true
        emailField.setWidthFull()
        addFormItem(emailField, Intl.format("Email"), Job.Type.MAIL).also { item ->
            item.setBinding(
                binder.forField(emailField).withValidator(emailValidator)
                    .bind("email")
            )
            emailField.addBlurListener {
                emailValidator.active = true
                item.binding?.validate()
            }
        }

        // Subject
        subjectValidator = RequiredValidator()
        subjectField = TextField().apply { setId("job-panel-subject") }
        subjectField.isRequired = true
        subjectField.setWidthFull()
        addFormItem(subjectField, Intl.format("Subject"), Job.Type.MAIL).also { item ->
            item.setBinding(
                binder.forField(subjectField).withValidator(subjectValidator)
                    .bind("subject")
            )
            subjectField.addBlurListener {
                subjectValidator.active = true
                item.binding?.validate()
            }
        }
        PropertyTarget(subjectField)

        // Email message //
        messageField = TextArea().apply {
            setId("job-panel-message")
            isOneRow = true
            isClearButtonVisible = true
        }
        messageField.setWidthFull()
        addFormItem(messageField, Intl.format("Message"), Job.Type.MAIL).also { item ->
            item.setBinding(binder.forField(messageField).bind("message"))
        }
        PropertyTarget(messageField)

        // URI //
        uriValidator = JDBCURIValidator(Intl.format("Invalid URL"))
        uriField = TextField().apply {
            setId("job-panel-uri")
            isRequired = true
        }
        uriField.setWidthFull()
        addFormItem(uriField, Intl.format("URL"), Job.Type.SQL).also { item ->
            item.setBinding(
                binder.forField(uriField).withConverter(URIConverter())
                    .withValidator(uriValidator).bind("uri")
            )
            uriField.addBlurListener {
                uriValidator.active = true
                item.binding?.validate()
            }
        }
        PropertyTarget(uriField)

        // SQL //
        sqlValidator = RequiredValidator()
        sqlField = TextArea().apply {
            setId("job-panel-sql")
            isOneRow = true
            isRequired = true
        }
        sqlField.setWidthFull()
        addFormItem(sqlField, Intl.format("SQL"), Job.Type.SQL).also { item ->
            item.setBinding(
                binder.forField(sqlField).withValidator(sqlValidator)
                    .bind("sql")
            )
            sqlField.addBlurListener {
                sqlValidator.active = true
                item.binding?.validate()
            }
        }
        PropertyTarget(sqlField)

        // Trigger //
        delayField = PeriodField().apply { setId("job-panel-delay") }
        // The delay field is required and also validates itself; it is shown only for TRIGGER
        // jobs.
        addFormItem(delayField, Intl.format("Delay"), Job.Type.TRIGGER).also { item ->
            item.setBinding(
                binder.forField(delayField).asRequired().withValidator(delayField)
                    .bind("delay")
            )
        }

        // URL //
        urlValidator = RequiredValidator()
        urlField = TextArea().apply {
            setId("job-panel-url")
            isRequired = true
            isOneRow = true
        }
        urlField.setWidthFull()
        // Here the required check runs on the raw text, before URLConverter turns it into the
        // bean's URL.
        addFormItem(urlField, Intl.format("URL"), Job.Type.URL).also { item ->
            item.setBinding(
                binder.forField(urlField).withValidator(urlValidator)
                    .withConverter(URLConverter()).bind("url")
            )
            urlField.addBlurListener {
                urlValidator.active = true
                item.binding?.validate()
            }
        }
        PropertyTarget(urlField)

        // Method //
        methodField = RadioButtonGroup<URLJob.Method>().apply {
            setId("job-panel-method")
            setItems(URLJob.Method.entries)
            setRenderer(TextRenderer { it.label })
            // New forms start with GET until a job's stored method is bound in.
            setValue(URLJob.Method.GET)
        }
        methodField.setWidthFull()
        addFormItem(methodField, Intl.format("Method"), Job.Type.URL).also { item ->
            item.setBinding(binder.forField(methodField).bind("method"))
        }
        // The content placeholder depends on the method and the properties, so a change in either
        // recomputes it.
        methodField.addValueChangeListener {
            updateContentField()
        }

        // Properties //
        propertiesField = PropertiesField().apply {
            setId("job-panel-properties")
        }
        addFormItem(propertiesField, Intl.format("Properties"), detailsView).also { item ->
            item.addClassName("bc-properties")
            item.addClassName("bc-flex-start")
            item.setBinding(
                binder.forField(propertiesField).withValidator(propertiesField)
                    .bind("properties")
            )
        }
        propertiesField.addValueChangeListener {
            updateContentField()
        }

        // Content //
        contentField = TextArea().apply {
            setId("job-panel-content")
            isOneRow = true
        }
        contentField.setWidthFull()
        contentField.isClearButtonVisible = true
        addFormItem(contentField, Intl.format("Content"), Job.Type.URL).also { item ->
            item.setBinding(binder.forField(contentField).bind("content"))
        }
        PropertyTarget(contentField)

        // Output //
        outputField = TextField().apply { setId("job-panel-output") }
        outputField.isClearButtonVisible = true
        outputField.setWidthFull()
        // The output text goes text to File, is checked by FileValidator against the current
        // properties, and is then stored in the bean as a URL.
        addFormItem(outputField, Intl.format("Output"), detailsView).also { item ->
            item.setBinding(
                binder.forField(outputField).withConverter(FileConverter())
                    .withValidator(FileValidator(propertyField = propertiesField))
                    .withConverter(FileToURLConverter()).bind("output")
            )
        }
        PropertyTarget(outputField)

        // Confirm //
        confirmField = IndeterminateCheckbox().apply {
            setId("job-panel-confirm")
            // The checkbox starts indeterminate (value null); while it stays null,
            // updateJobConfirmLabel shows the confirmation message from the validator.
            isIndeterminate = true
            setLabel("")
        }
        confirmField.addValueChangeListener {
            updateJobConfirmLabel()
        }
        addFormItem(confirmField, Intl.format("Confirm"), detailsView).also { item ->
            item.setBinding(binder.forField(confirmField).bind("confirm"))
        }

        // Time zone //
        timeZoneField = Select<TimeZone>().apply {
            setId("job-panel-time-zone")
            addClassName("bc-job-time-zone")
            // Zones are listed sorted by id and labelled by id; UTC is the default until a job's
            // own zone is bound.
            setItems(TimeUtils.timeZones.values.sortedBy { it.id })
            setItemLabelGenerator { it.id }
            setValue(TimeUtils.timeZoneUTC)
        }
        addFormItem(timeZoneField, Intl.format("Timezone"), detailsView).also { item ->
            item.setBinding(binder.forField(timeZoneField).bind("timeZone"))
        }

        // Calendar //
        calendarValidator = NameValidator(type = NameData.Type.CALENDAR, allowEmpty = true)
        calendarField = TextField().apply {
            setId("job-panel-calendar")
            isClearButtonVisible = true
        }
        calendarField.setWidthFull()
        addFormItem(calendarField, Intl.format("Calendar"), detailsView).also { item ->
            item.setBinding(
                binder.forField(calendarField).withConverter(NameConverter())
                    .withValidator(calendarValidator).bind("calendar")
            )
            calendarField.addBlurListener {
                calendarValidator.active = true
                item.binding?.validate()
            }
        }
        // Dropping a calendar name fills the field and then refreshes the form controls.
        calendarTarget = DragDrop.createTarget(calendarField, DragDrop.Type.CALENDER)
        calendarTarget.addDropListener dropListener@{ event ->
            if (!DragDrop.isActive(calendarTarget)) {
                return@dropListener
            }
            DragDrop.getValue(event)?.also { name ->
                access {
                    calendarField.value = name.toString()
                    updateControls()
                }
            }
        }

        // Access //
        accessField = CheckboxGroup<ACL.Permission>().apply {
            setId("job-panel-access")
            // This item is not bound to the bean; setValue fills it from the job's ACL, and it is
            // shown on the status tab.
            setItems(ACL.Permission.READ, ACL.Permission.EXECUTE, ACL.Permission.ENABLE, ACL.Permission.WRITE)
            setItemLabelGenerator { it.label }
        }
        addFormItem(accessField, Intl.format("Access"), statusView)

        // State //
        stateField = TextField().apply {
            setId("job-panel-state")
        }
        stateField.setWidthFull()
        // Not bound either; updateJobStatus and StatusControls.update write the current state into
        // it.
        addFormItem(stateField, Intl.format("State"), statusView)

        // History //
        historyField = JobStatusesField().apply {
            setId("job-panel-history")
        }
        (historyField.selectionModel as GridSingleSelectionModel<*>).setDeselectAllowed(false)
        historyField.tabIndex = -1
        historyField.setWidthFull()
        addFormItem(historyField, Intl.format("History"), statusView)
        // Each selected status goes to the output panel; only a selection made by the user also
        // asks the desktop view to select that panel.
        historyField.listeners.add(JobStatusesField.Listener { jobStatus, fromClient ->
            jobOutputPanel?.apply {
                setValue(jobStatus)
                if (fromClient) {
                    this@JobPanel.desktopView?.selectPanel(this)
                }
            }
        })

        // Schedules //
        schedulesField = SchedulesField().apply { setId("job-panel-schedules") }
        // A change in schedules refreshes the form controls.
        schedulesField.addValueChangeListener {
            updateControls()
        }
        addFormItem(schedulesField, Intl.format("Schedules"), detailsView).also { item ->
            item.setBinding(binder.forField(schedulesField).bind("schedules"))
        }

        // Events //
        eventsField = EventsField().apply { setId("job-panel-events") }
        addFormItem(eventsField, Intl.format("Events"), detailsView).also { item ->
            item.addClassName("bc-select")
            item.setBinding(
                binder.forField(eventsField).withValidator(eventsField)
                    .bind("events")
            )
        }

        // Initial values
        modeField.value = Job.Mode.DISABLED
        views.selectedTab = detailsView
    }

    override fun getData() = super.getData()

    /**
     * Passes the data source to every part that needs it. With a non-null value it registers this
     * panel for select and update events and builds both validators from the connection's
     * hazelcast instance. The mode validator's action listener refreshes the effective-mode hint
     * only when the action names the job currently in the name field. With null, the dependent
     * fields get null while listeners and validators from an earlier call stay as they were.
     */
    override fun setData(value: NameData?) {
        super.setData(value)
        value?.also { data ->
            data.addSelectListener(this)
            data.addUpdateListener(this)
            confirmValidator = JobConfirmValidator.getInstance(data.connection.hazelcast)
            modeValidator = JobModeValidator.getInstance(data.connection.hazelcast).also {
                it.addActionListener { name ->
                    if (name == getName()) {
                        updateEffectiveJobMode(name)
                    }
                }
            }
        }
        calendarValidator.data = value
        eventsField.data = value
        nameConverter.data = value
        nameValidator.data = value
        userHostField.data = value
        historyField.data = value
    }

    fun getDesktopView() = desktopView

    fun setDesktopView(desktopView: DesktopView?) {
        this.desktopView = desktopView
    }

    fun getJobOutputPanel() = jobOutputPanel

    fun setJobOutputPanel(jobOutputPanel: JobOutputPanel?) {
        this.jobOutputPanel = jobOutputPanel
    }

    /**
     * Called when method field or properties field change.
     */
    internal fun updateContentField() {
        // Only URL jobs use the content field. A temporary URLJob with the current method and the
        // user's non-default properties gives the effective content, which is shown as the
        // placeholder.
        if (typeField.value == Job.Type.URL) {
            val job = URLJob().apply {
                method = methodField.value
                propertiesField.value.forEach { property ->
                    if (!property.isDefault) {
                        setProperty(property.value)
                    }
                }
            }
            contentField.setPlaceholder(job.getEffectiveContent())
        }
    }

    /**
     * Handles job mode change commands.
     */
    internal fun updateJobMode(mode: Job.Mode) {
        // Update the job mode
        value?.also { jobBean ->
            jobBean.name.let { name ->
                getData()?.also { data ->
                    val currentMode = data.jobs[name]?.mode
                    // Nothing is sent when the requested mode equals the stored mode or when the
                    // user cannot write the job.
                    if (mode != currentMode) {
                        if (data.canWrite(name)) {
                            // Send command
                            if (!data.executeCommand(JobControl(name, mode)).getResult().wasSuccess()) {
                                // Failed - reset field
                                access {
                                    // On a failed result the field goes back to the stored mode,
                                    // which is null if the job is not in data.jobs.
                                    modeField.value = currentMode
                                }
                                // After a failure nothing further is done.
                                return
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Local update of effective job mode.
     */
    private fun updateEffectiveJobMode(name: Name?) {
        // Get latest job mode
        var mode = Job.Mode.DISABLED
        // mode starts as DISABLED and is changed inside the block only when the validator knows
        // the job. The hint appears only when the effective mode comes from a group; otherwise it
        // is empty. The start/stop controls are enabled unless the effective mode is DISABLED, so
        // with no name or no validator they end up disabled.
        access {
            modeField.helperText = name?.let {
                modeValidator?.getMode(name)?.let { jobMode ->
                    mode = jobMode.mode
                    if (jobMode.group != null) {
                        Intl.format("Effective mode is <b>%1\$s</b> set at <b>%2\$s</b>", jobMode.mode.label, jobMode.group)
                    } else {
                        ""
                    }
                }
            } ?: ""
            statusControls.isEnabled = mode != Job.Mode.DISABLED
        }
    }

    /**
     * Limits the type choice. An internal type gives a one-item list, so the type cannot be
     * changed. Otherwise all non-internal types are offered and the given type is selected, or the
     * first one when type is null.
     */
    private fun setJobTypes(type: Job.Type? = null) {
        val types = mutableListOf<Job.Type>()
        if (type?.isInternal == true) {
            types.add(type)
        } else {
            types.addAll(Job.Type.entries.filter { !it.isInternal })
        }
        typeField.setItems(types)
        typeField.setValue(type ?: types.first())
    }

    /**
     * Update confirmation setting display.
     */
    internal fun updateJobConfirmLabel() {
        // The label appears only when the checkbox is indeterminate (null): it shows the
        // validator's message for the named job. A true or false value, a name that does not
        // parse, or a missing validator gives an empty label.
        confirmField.setLabelAsHtml(
            if (confirmField.value == null) {
                getName()?.let { name ->
                    confirmValidator?.getJobConfirmMessage(name) ?: ""
                } ?: ""
            } else {
                ""
            }
        )
    }

    /**
     * Update fields with status detail.
     */
    private fun updateJobStatus(status: Status? = null) {
        // Each non-null status is added to the history grid before the state text is set. An
        // inactive job with nextExecution of 0 or more shows "state for time", with a tooltip of
        // the full time in the selected time zone. Otherwise a job that is not inactive shows its
        // non-blank message after the state label, and an active job gets a "Started" tooltip; any
        // other case clears the tooltip. A null status shows UNKNOWN.
        access {
            if (status != null) {
                // Add status to jobs history
                historyField.addStatus(status)
                // Update job state field
                status.nextExecution.also { time ->
                    if (status.isInactive && time >= 0L) {
                        stateField.value = Intl.format("%1\$s for %2\$s", status.state.label, Intl.format(time))
                        Tooltip.set(stateField, Intl.format(time, timeZoneField.value, true))
                    } else {
                        if (!status.isInactive && !status.message.isNullOrBlank()) {
                            stateField.value = status.state.label + " - " + status.message
                        } else {
                            stateField.value = status.state.label
                        }
                        if (status.isActive) {
                            Tooltip.set(stateField, Intl.format("Started %1\$s", Intl.format(status.startTimestamp)))
                        } else {
                            Tooltip.clear(stateField)
                        }
                    }
                }
            } else {
                stateField.value = Status.State.UNKNOWN.label
            }
        }
    }

    /**
     * Add associated properties to properties field.
     */
    internal fun updateProperties(name: Name) {
        // Keeps only the properties the user entered (non-default) and merges them into a fresh
        // list for the given name; without data the field is left as it is.
        val properties = mutableListOf<Property>()
        propertiesField.value.forEach { propertyBean ->
            if (!propertyBean.isDefault) {
                properties.add(propertyBean.value)
            }
        }
        getData()?.also { data ->
            propertiesField.value = JobBean(name).getProperties(properties, data)
        }
    }

    /**
     * Show the appropriate view.
     */
    private fun updateView(name: Name? = getName()) {
        // The status tab shows only its own items. The details tab shows the items for the current
        // type after telling the properties field that type. Form controls are offered only on the
        // details tab, together with whether the mode is ENABLED. Start/stop controls need both
        // the status tab and execute permission, and they are hidden when the name does not parse.
        // The mode field and effective-mode hint are refreshed last.
        views.selectedTab.also { tab ->
            val showStatus = tab == statusView
            access {
                if (showStatus) {
                    show(tab)
                } else {
                    typeField.value.also { type ->
                        propertiesField.setJobType(type)
                        show(tab, type)     // Might affect mode field enable state
                    }
                }
                showControls(!showStatus, modeField.value != Job.Mode.ENABLED)
                updateControls()
                name?.also {
                    // Status controls only visible in the status view with execute permission
                    statusControls.isVisible = showStatus && getData()?.canExecute(name) ?: false
                    // Update the status controls
                    statusControls.update(name)
                } ?: run {
                    statusControls.isVisible = false
                }
                updateModeField()
                // This nests a further access call inside the current one.
                updateEffectiveJobMode(name) // Only called from within access
            }
        }
    }

    /**
     * Get the job with the given name.
     */
    private fun getJob(name: Name) = getData()?.jobs?.get(name)

    /**
     * Get a confirmation value.
     */
    private fun confirmJobAction(job: Job, action: Job.Action) = confirmValidator?.getJobConfirm(job)?.isConfirm() ?: false

    /**
     * Update mode field enable.
     */
    private fun updateModeField() {
        // The mode field is enabled only when the user can write the job and the job allows
        // enabling; with no data it is disabled, and with no loaded job it is left unchanged.
        value?.job?.also { job ->
            job.name.let { name ->
                modeField.isEnabled =
                    getData()?.let { data ->
                        data.canWrite(name) && job.canEnable()
                    } ?: false
            }
        }
    }

    /**
     * Override the implementation to enable or disable the panel.
     */
    override fun setEnabled(enabled: Boolean) {
        // While the form is enabled for editing, the name cannot be dragged and the status tab
        // cannot be picked; both come back when the form is disabled.
        super.setEnabled(enabled)
        nameFieldDragSource.isDraggable = !enabled
        statusView.isEnabled = !enabled
    }

    /**
     * Validity check including the draft job and its name.
     */
    override fun isValid(): Boolean {
        // Valid only when the base form is valid, a draft exists, the draft bean is valid and its
        // name passes the name validator; with no draft the result is false.
        return if (super.isValid()) {
            draftValue?.let { jobBean ->
                jobBean.isValid() && nameValidator.isValid(jobBean.name)
            } ?: false
        } else {
            false
        }
    }

    /**
     * For setting the value from another component.
     */
    fun setValue(name: Name) {
        // Accepts only names that the data knows as jobs and routes them through nameSelected, so
        // the same read and write checks apply.
        getData()?.also { data ->
            if (data.isJob(name)) {
                nameSelected(NameData.Selected(name, NameData.Type.JOB))
            }
        }
    }

    /**
     * Overridden to update validators and status fields.
     */
    override fun setValue(value: JobBean, update: Boolean, editable: Boolean) {
        // Validators are switched off while the base class fills the fields, so loading does not
        // raise errors. nameValidator.self is given the stored job's name, or null when the name
        // is not an existing job.
        binder.setValidatorsDisabled(true)
        super.setValue(value, update, editable)
        val name = value.name
        val job = name?.let { getJob(it) }
        nameValidator.self = job?.name
        binder.setValidatorsDisabled(false)
        // Initialise validators
        nameValidator.active = update
        // A validator is active when editing an existing job (update) or when its field already
        // holds a value. For example, a new job with an empty command stays unchecked until blur,
        // while a new job with command "ls" is checked at once.
        userHostField.validatorActive = update || value.userHost.isNotEmpty()
        commandValidator.active = update || value.command.isNotEmpty()
        imageValidator.active = update || value.image.isNotEmpty()
        urlValidator.active = update || value.url != null
        emailValidator.active = update || value.email.isNotEmpty()
        subjectValidator.active = update || value.subject.isNotEmpty()
        uriValidator.active = update || value.uri != null
        sqlValidator.active = update || value.sql.isNotEmpty()
        calendarValidator.active = update || value.calendar != null
        // Validate fields
        validate()
        // Update other fields
        access {
            // Limit the job types to that of the job
            setJobTypes(job?.type ?: value.type)
            // With data, permissions come from the ACL for the name, the history is loaded for
            // that job and the view is refreshed for it. Without data, the status items are
            // cleared and the view is refreshed for the name in the field.
            getData()?.also { data ->
                accessField.value = data.getACL(name).permissions.toSet()
                historyField.setJobName(name)
                updateView(name)
            } ?: run {
                // Make sure to do an update so that status controls and effective permissions are updated
                accessField.clear()
                stateField.clear()
                updateView()
            }
            updateJobConfirmLabel()
            updateControls()
        }
    }

    /**
     * Called on job state update.
     */
    override fun stateChanged(active: Boolean) {
        // The mode field's enabled state is refreshed on every state change; when the state turns
        // inactive, the whole view is refreshed too, since that can change what is enabled.
        updateModeField()
        if (!active) {
            // Might affect mode field enable
            updateView()     // Done under access
        }
    }

    /**
     * Rename, update or create the job.
     */
    override fun valueChanged(value: JobBean): Boolean {
        // A changed key (name) means a rename, an existing job means an update, and anything else
        // is a create; the return value is whether the command succeeded.
        return if (keyChanged()) {
            renameJob(value)
        } else if (isUpdate()) {
            updateJob(value)
        } else {
            createJob(value)
        }
    }

    private fun createJob(value: JobBean): Boolean {
        // A null result or missing data counts as failure. On success the panel reloads the bean
        // as an editable existing job and selects the new name in the data.
        val wasSuccess = getData()?.let { data ->
            data.executeCommand(JobCommand(value.job, JobCommand.Action.CREATE))?.getResult()?.wasSuccess() ?: false
        } ?: false
        if (wasSuccess) {
            // Initialise job panel
            setValue(value, true, true)
            value.name?.also { name ->
                getData()?.select(NameData.Selected(name, NameData.Type.JOB), true)
            }
        }
        return wasSuccess
    }

    private fun updateJob(value: JobBean): Boolean {
        // The command's own result is returned; with no data or no result the method returns
        // false.
        getData()?.also { data ->
            data.executeCommand(JobCommand(value.job, JobCommand.Action.UPDATE))?.getResult()?.also { result ->
                return result.wasSuccess()
            }
        }
        return false
    }

    /**
     * Renames by deleting the job stored under the old key and then creating the bean's job. This
     * needs the old name to be a job, delete permission on it and create permission on the new
     * name. For example, renaming a.b to a.c sends DELETE a.b and then CREATE a.c, and selects a.c
     * only when both succeed. Any failed check gives false.
     */
    private fun renameJob(value: JobBean): Boolean {
        var wasSuccess = false
        value.name?.also { newName ->
            getData()?.also { data ->
                val oldName = Name.parse(keyValue as String)
                if (data.isJob(oldName) &&
                    data.canDelete(oldName) &&
                    data.canCreate(newName)
                ) {
                    wasSuccess = data.executeCommand(JobCommand(oldName, JobCommand.Action.DELETE))
                        .result.wasSuccess()
                    if (wasSuccess) {
                        wasSuccess = data.executeCommand(JobCommand(value.job, JobCommand.Action.CREATE))
                            .result.wasSuccess()
                        if (wasSuccess) {
                            data.select(newName)
                        }
                    }
                }
            }
        }
        return wasSuccess
    }

    /**
     * Handles a name selection, loads the supplied job into the editor.
     */
    override fun nameSelected(selected: NameData.Selected) {
        // Only readable JOB selections are handled. A name that is not in data.jobs opens a
        // new-job form through createName. A job with the same content whose key has not changed
        // is not reloaded; only the view is refreshed. Otherwise the job is loaded, and it is
        // editable only with write permission.
        val name = selected.name
        val type = selected.type
        if (name != null && type == NameData.Type.JOB) {
            getData()?.also { data ->
                if (data.canRead(name)) {
                    data.jobs[name]?.also { job ->
                        access {
                            // Suppress update if jobs are duplicates and job key has not changed
                            if (job.isDuplicate(value?.job) && !keyChanged()) {
                                // Effective mode, permissions and statuses may have changed set them anyway
                                updateView()   // Also triggers update control
                            } else {
                                setValue(JobBean(job, data), true, data.canWrite(name))
                                validate()       // Done under access
                            }
                        }
                    } ?: run {
                        createName(name)
                    }
                }
            }
        }
    }

    /**
     * Called when a job is updated from an external source.
     */
    override fun nameUpdated(name: Name, type: NameData.UpdateType) {
        // Events for other jobs are ignored.
        if (name != getName()) {
            return
        }
        // An UPDATE reloads the job; if the reload left another tab selected, the tab that was
        // selected before is restored.
        if (type == NameData.UpdateType.UPDATE) {
            // Retain selected tab
            views.selectedTab.also { tab ->
                nameSelected(NameData.Selected(name, NameData.Type.JOB))
                if (views.selectedTab != tab) {
                    // Reset tab
                    access {
                        views.selectedTab = tab
                    }
                }
            }
        } else if (type == NameData.UpdateType.STATUS) {
            // A STATUS change only refreshes the view, which also updates the start/stop controls
            // and the state.
            updateView(name)
        }
    }

    /**
     * Called when a new name is to be created.
     */
    override fun createName(name: Name) {
        // Create a new job bean
        JobBean(name, Job.Mode.DISABLED, lastType).also { jobBean ->
            getData()?.also { data ->
                jobBean.setProperties(data = data)
                // Defaults are applied after the properties for the name are loaded, and only when
                // data is present.
                jobBean.setDefaults()
            }
            // update is false, so validators of empty fields stay off until the user leaves them.
            setValue(jobBean, false, true)
        }
        // The name field gets focus only when the WEB_FOCUS setting is true; new jobs always open
        // on the details tab.
        access {
            if (Configs.get(WebConfigs.WEB_FOCUS) as Boolean) {
                nameField.focus()
            }
            views.selectedTab = detailsView
        }
    }

    /**
     * The job name from the name field, or null if it cannot be parsed.
     */
    override fun getName(): Name? {
        // Passing null as the default makes text that does not parse give null instead of a name.
        return Name.parse(nameField.value, null)
    }

    /**
     * Lets a dragged PROPERTY be dropped onto a text field or area; the property's name is
     * inserted at the current selection there.
     */
    private inner class PropertyTarget(val field: Component) {

        /**
         * Registered as a target that accepts only PROPERTY drags.
         */
        val target = DragDrop.createTarget(field, DragDrop.Type.PROPERTY)

        init {
            target.addDropListener dropListener@{ event ->
                DragDrop.getValue(event)?.also { dropped ->
                    if (dropped is Property) {
                        val name = dropped.name
                        // The browser returns the selection as "start:end". For "3:7" the colon is
                        // at index 1, so removing from the colon to the end leaves "3", and
                        // removing up to and including it leaves "7".
                        field.element.executeJs("return this.inputElement.selectionStart + ':' + this.inputElement.selectionEnd")
                            .then(String::class.java) { pos ->
                                val i = pos.indexOf(":")
                                val start = pos.removeRange(i, pos.length).toInt()
                                val end = pos.removeRange(0, i + 1).toInt()
                                // Only TextArea and TextField are handled; a drop on any other
                                // component changes nothing.
                                when (field) {
                                    is TextArea -> {
                                        // VariableFormatter.insert puts the property name into the
                                        // range from start to end, and the form controls are
                                        // refreshed afterwards.
                                        field.value = VariableFormatter.insert(field.value, name, start, end)
                                        updateControls()
                                    }

                                    is TextField -> {
                                        field.value = VariableFormatter.insert(field.value, name, start, end)
                                        updateControls()
                                    }
                                }
                            }
                    }
                }
            }
        }
    }

    /**
     * Inner class to provide the start/stop job controls for status view.
     */
    internal inner class StatusControls : HorizontalLayout() {

        /**
         * The start and stop buttons share this container, and at most one of them is visible at a
         * time.
         */
        private val container: Div
        private val startButton: Button
        private val stopButton: Button

        init {
            setWidthFull()
            setJustifyContentMode(FlexComponent.JustifyContentMode.END)

            container = Div().apply {
                setId("job-panel-start-stop")
            }
            add(container)

            startButton = Button().apply {
                setId("job-panel-start")
                addClassName("bc-action-start")
            }
            // The button starts in its normal (not forced) form until the Alt key state says
            // otherwise.
            updateStartButton(false)
            // Starts the named job, passing whether Alt was held as the force flag. If the confirm
            // validator asks for confirmation, the command is sent only when the dialog closes
            // after being confirmed; otherwise it is sent at once. Names that are not loaded jobs
            // do nothing.
            startButton.addClickListener { event ->
                getName()?.also { name ->
                    getJob(name)?.also { job ->
                        JobControl(name, Job.Action.START, event.isAltKey).also { startJob ->
                            if (confirmJobAction(job, Job.Action.START)) {
                                ConfirmDialog(Intl.format("Start job %1\$s", name)).also { confirm ->
                                    confirm.confirmButton.text = Intl.format("Start")
                                    // This fires when the dialog opens and when it closes; only a
                                    // close with confirmation sends the command.
                                    confirm.addOpenedChangeListener { event ->
                                        if (!event.isOpened && confirm.isConfirmed) {
                                            getData()?.also { data ->
                                                data.executeCommand(startJob)
                                            }
                                        }
                                    }
                                    confirm.open()
                                }
                            } else {
                                getData()?.also { data ->
                                    data.executeCommand(startJob)
                                }
                            }
                        }
                    }
                }
            }
            container.add(startButton)

            // The stop button sends KILL, starts hidden and is shown by update while the job is
            // starting, running, stopping or killing.
            stopButton = Button().apply {
                setId("job-panel-stop")
                addClassName("bc-action-stop")
                element.setAttribute("aria-label", Intl.format("Stop job"))
                icon = Icon.STOP.asComponent()
                Tooltip.set(this, Intl.format("Kill job"))
                isVisible = false
                addClickListener { event ->
                    getName()?.also { name ->
                        getJob(name)?.also { job ->
                            JobControl(name, Job.Action.KILL).also { killJob ->
                                if (confirmJobAction(job, Job.Action.KILL)) {
                                    ConfirmDialog(Intl.format("Stop job %1\$s", name)).also { confirm ->
                                        confirm.confirmButton.text = Intl.format("Stop")
                                        confirm.addOpenedChangeListener { event ->
                                            if (!event.isOpened && confirm.isConfirmed) {
                                                getData()?.also { data ->
                                                    data.executeCommand(killJob)
                                                }
                                            }
                                        }
                                        confirm.open()
                                    }
                                } else {
                                    getData()?.also { data ->
                                        data.executeCommand(killJob)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            container.add(stopButton)

            // When Alt is pressed or released, the Modifiers object for this session switches the
            // start button between normal and forced form. Without it the error is logged, a
            // notification is shown and the button stays in normal form.
            UI.getCurrent().session.getAttribute(Modifiers::class.java)?.also { modifiers ->
                // Switch the start button to force start while the alt key is held
                modifiers.addListener {
                    updateStartButton(modifiers.isAltKey)
                }
            } ?: run {
                Localise.logError(logger, "Could not get modifiers object for session")
                Notify.error("Unexpected error", Intl.format("Could not get modifiers object for session"))
            }
        }

        /**
         * false gives the START icon and "Start job"; true gives the FORWARD icon and "Force start
         * job", matching the force flag sent on click.
         */
        fun updateStartButton(force: Boolean) {
            if (!force) {
                startButton.also { button ->
                    button.icon = Icon.START.asComponent()
                    button.element.setAttribute("aria-label", Intl.format("Start job"))
                    Tooltip.set(button, Intl.format("Start job"))
                }
            } else {
                startButton.also { button ->
                    button.icon = Icon.FORWARD.asComponent()
                    button.element.setAttribute("aria-label", Intl.format("Force start job"))
                    Tooltip.set(button, Intl.format("Force start job"))
                }
            }
        }

        /**
         * Update start/stop buttons.
         */
        fun update(name: Name? = null) {
            // Maps the job's state to the buttons. For example, RUNNING shows an enabled stop
            // button, STOPPING shows it disabled, and SCHEDULED shows start. A null state,
            // DISABLED and UNKNOWN hide both buttons. The state field and history are then updated
            // from the same status.
            getData()?.jobStatuses?.get(name)?.also { status ->
                when (status.state) {
                    Status.State.BYPASS, Status.State.WAITING, Status.State.SCHEDULED, Status.State.STOPPED -> {
                        startButton.isVisible = true
                        stopButton.isVisible = false
                    }
                    Status.State.STARTING, Status.State.RUNNING -> {
                        startButton.isVisible = false
                        stopButton.isVisible = true
                        stopButton.isEnabled = true
                    }
                    Status.State.STOPPING, Status.State.KILLING -> {
                        startButton.isVisible = false
                        stopButton.isVisible = true
                        stopButton.isEnabled = false
                    }
                    null, Status.State.DISABLED, Status.State.UNKNOWN -> {
                        startButton.isVisible = false
                        stopButton.isVisible = false
                    }
                }
                // Each call passes the status on, which also adds it to the history grid.
                updateJobStatus(status)
            } ?: run {
                // With no data, no name or no status for the name, both buttons are hidden and the
                // state text is cleared.
                startButton.isVisible = false
                stopButton.isVisible = false
                stateField.clear()
            }
        }
    }
}
