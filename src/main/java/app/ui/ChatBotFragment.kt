/*
 * Hosts the chat screen. onCreate obtains a ChatViewModel, seeds its pendingText with a greeting
 * and observes its message LiveData. onCreateView inflates the message list, input field and send
 * button and attaches their listeners. onViewCreated restores saved input, copies messages the
 * view model already holds into the adapter and connects the session. The view model outlives the
 * view, so messages survive recreation, while typed text travels through the saved-instance
 * Bundle.
 */
package app.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chatbot.ChatViewModel
import app.chatbot.ClearableLiveData
import app.storage.CallbackDispatcher
import com.albetia.smarttruckroute4.R
import java.util.Collections
import java.util.regex.Pattern

class ChatBotFragment : Fragment() {

    lateinit var viewModel: ChatViewModel

    val messageAdapter: MessageAdapter = MessageAdapter()

    @JvmField
    var inputField: EditText? = null
    @JvmField
    var sendButton: Button? = null

    companion object {

        /**
         * Group 1 captures the src value of an img tag. Group 2 optionally captures a following
         * "Figure" caption up to its period and is null when none follows. For example, <img
         * src="a.png">Figure 3. gives a.png and "Figure 3".
         */
        @JvmField
        val IMAGE_PATTERN: Pattern =
            Pattern.compile("<img\\s+src=\"(.+?)\">(?:(Figure\\s+.+?)\\.)?")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val viewModelProvider = ViewModelProvider(
            viewModelStore,
            defaultViewModelProviderFactory,
            defaultViewModelCreationExtras
        )

        val modelClass = ChatViewModel::class
        val qualifiedName = modelClass.qualifiedName
            ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        // The key follows ViewModelProvider's default key format, so this returns the same
        // instance a plain get with the class would. That instance survives configuration changes.
        viewModel = viewModelProvider.get(
            "androidx.lifecycle.ViewModelProvider.DefaultKey:$qualifiedName",
            modelClass.java
        )

        val welcomeMessage = getString(R.string.chat_bot_fragment_prompt)
        viewModel.pendingText = "Hello! Ask me anything about $welcomeMessage!"

        // The live data is created on first use
        val model = viewModel
        if (model.liveMessages == null) {
            model.liveMessages = ClearableLiveData()
        }
        // With the fragment as lifecycle owner, updates arrive only while it is active, and the
        // observer is dropped when the fragment is destroyed.
        model.liveMessages!!.observe(this, CallbackDispatcher(this, 2))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_chat_bot, container, false)

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.frgmnt_chat_bot_rv)!!
        val layoutManager = LinearLayoutManager(rootView.context)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = messageAdapter

        val editText = rootView.findViewById<EditText>(R.id.frgmnt_chat_bot_et)!!
        inputField = editText
        editText.setOnEditorActionListener(SearchEditorActionListener(this))
        editText.addTextChangedListener(FieldTextWatcher(this, 0))

        val button = rootView.findViewById<Button>(R.id.frgmnt_chat_bot_sendBtn)!!
        sendButton = button
        button.setOnClickListener(ActionClickListener3(this, 0))

        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val text = inputField?.text?.toString()
        // Null or empty text is not stored, so onViewCreated finds no key and leaves the field as
        // inflated.
        if (!TextUtils.isEmpty(text)) {
            outState.putString("com.albetia.smarttruckroute4.chat_bot_fragment.saved_text", text)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val inputField = this.inputField
        if (savedInstanceState != null && inputField != null) {
            val text = savedInstanceState.getString("com.albetia.smarttruckroute4.chat_bot_fragment.saved_text")
            if (!TextUtils.isEmpty(text)) {
                inputField.setText(text)
            }
        }

        val messages = Collections.unmodifiableList(viewModel.messages)
        val count = messages.size
        val items = messageAdapter.items as ArrayList<Any?>
        // Adapter items are replaced only when the view model holds messages. With none, whatever
        // the adapter already holds stays.
        if (count > 0) {
            items.clear()
            items.addAll(messages)
            messageAdapter.notifyItemRangeInserted(0, count)
            messageAdapter.scheduleScrollToBottom()
        }

        if (items.size > 0) {
            // The input is enabled only when the list shows at least one message. Otherwise it
            // keeps its inflated state.
            inputField!!.isEnabled = true
        }

        // Runs on every view creation, after the adapter has been filled from the view model.
        viewModel.session.connect()
    }
}
