package com.pririnix;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.internal.zzagr;

import java.io.File;

import org.apache.commons.lang3.StringEscapeUtils;

/*
 * =========================================================================================
 * Servicio encargado de procesar las notificaciones de WhatsApp
 * =========================================================================================
 */
public class NotificationService extends NotificationListenerService {

	/** Si ya hay una copia de notas de voz programada y pendiente */
	private boolean isTicking;

	/** Cantidad de ficheros de notas de voz a copiar en la próxima copia programada */
	private int filesToSave;

	/**
	 * Same preferences file as SettingsActivity. The keys read here ("cfg_keep_msg_days",
	 * "cfg_keep_vn_days") must match the ones it writes, and so must the default of 1.
	 */
	private SharedPreferences prefs = null;
	private Context context;
	private DatabaseHandler db;

	@Override
	public void onCreate() {
		super.onCreate();
		this.prefs = getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
		context = getApplicationContext();
		db = new DatabaseHandler(this);
		// Starts at 1. The first voice note of a batch schedules a copy of one file, and later
		// ones only add to this count.
		filesToSave = 1;
		isTicking = false;
	}

	@Override
	public void onNotificationPosted(final StatusBarNotification sbn) {
		String pack = sbn.getPackageName();
		Bundle extras = sbn.getNotification().extras;
		String title;
		String text;
		String selfDisplayName;
		CharSequence titleCS = extras.getCharSequence(Notification.EXTRA_TITLE);
		CharSequence textCS = extras.getCharSequence(Notification.EXTRA_TEXT);
		CharSequence selfDisplayNameCS = extras.getCharSequence(Notification.EXTRA_SELF_DISPLAY_NAME);
		String postTime = String.valueOf(sbn.getNotification().when);

		if (titleCS != null) {
			title = titleCS.toString();
		} else {
			title = null;
		}
		if (textCS != null) {
			text = textCS.toString();
		} else {
			text = null;
		}
		if (selfDisplayNameCS != null) {
			selfDisplayName = selfDisplayNameCS.toString();
		} else {
			selfDisplayName = null;
		}

		// If selfDisplayName is absent, the title stands in, so the null check below only drops
		// notifications that also lack a title.
		if (selfDisplayName == null) {
			selfDisplayName = title;
		}

		//No puede ser null, el paquete tiene que ser de WhatsApp, no puede ser 'WhatsApp' ni 'n mensaje(s) nuevo(s)'
		//Si es de grupo, el title aparece como "Remitente @ Grupo"
		if (pack.equalsIgnoreCase("com.whatsapp") && selfDisplayName != null && title != null) {

			//Ignorar las notificaciones cuyo título es 'WhatsApp'
			if (title.equalsIgnoreCase("WhatsApp")) {
				return;
			}

			if (text == null) {
				return;
			}

			//Ignorar los mensajes con el formato "n mensaje(s) nuevo(s)"
			if (checkNewMessagesNotification(text)) {
				return;
			}

			String textToShow = text;
			//Mensaje de grupo: el tag contiene '-' y '@g.us'
			if (sbn.getTag() != null && sbn.getTag().contains("-") && sbn.getTag().contains("@g.us")) {
				// Applies only when selfDisplayName equals the title, i.e. the title has the
				// "Sender @ Group" form. Example: title "Sender @ Group" with text "hi" is stored
				// under "Group" with body "Sender: hi".
				if (selfDisplayName.equalsIgnoreCase(title) && selfDisplayName.contains(" @ ")) {
					//Remitente @ Grupo
					selfDisplayName = title.split(" @ ")[1];
					textToShow = title.split(" @ ")[0] + ": " + text;
				}
			}

			long currentTime = System.currentTimeMillis();
			int MsgPrefDays = prefs.getInt("cfg_keep_msg_days", 1);
			//Comprobar cuánto tiempo se guarda la notificación, dependiendo de la configuración
			boolean oldNotification = false;
			// Because of Math.abs, a post time this far in the future also counts as old.
			if (Math.abs(currentTime - Long.parseLong(postTime)) > SharedHelper.getMillisFromDays(MsgPrefDays)) {
				oldNotification = true;
			}

			//Si ya se encuentra una notificación con el mismo postTime y cuerpo, no añadir de nuevo
			//Si la notificación no es antigua, según lo configurado
			if (!isNotificationDuplicated(textToShow, postTime) && !oldNotification) {
				//Unicode 1F3A4 = \UD83C\UDFA4, nota de voz
				if (StringEscapeUtils.escapeJava(textToShow).contains("\\uD83C\\uDFA4")) {
					//Sólo se considera nota de voz si contiene '(', ')' y ':'
					if (textToShow.contains("(") && textToShow.contains(")") && textToShow.contains(":")) {
						//Esperar 2 segundos antes de copiar, ejecutándolo en el hilo de UI

						//Sólo programar una nueva copia si no hay una pendiente, de lo contrario, sumar una copia a mayores
						if (!isTicking) {
							// Only one delayed copy is pending at a time. Example: three voice
							// notes arrive within the 2 s window. The first schedules the copy,
							// the next two raise filesToSave to 3, and the copy takes the 3 newest
							// files and resets the count to 1.
							isTicking = true;

						zzagr.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// new Handler() binds to the Looper of the thread that creates it.
								// It is built inside the UI-thread runnable, so the delayed copy
								// also runs on the UI thread.
								final Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										isTicking = false;
										//Obtenemos los últimos ficheros, tantos como notas de voz haya sin procesar
										File[] vnFiles = SharedHelper.getLastFiles(Constants.WA_VN_FOLDER, filesToSave);
										if (vnFiles != null) {
											for (File vnFile : vnFiles) {
												SharedHelper.saveVNFile(vnFile, Constants.VN_FOLDER);
											}
										}
										filesToSave = 1;
									}
								}, 2000);
							}
						});
						} else {
							//Si ya hay una copia pendiente, sumar uno a mayores
							filesToSave++;
						}

						//Leemos la configuración y eliminamos los archivos superados
						int VNPrefDays = prefs.getInt("cfg_keep_vn_days", 1);
						// Runs on every voice-note notification and compares each file's
						// lastModified against cfg_keep_vn_days. Nothing else in this service
						// prunes the folder.
						File[] files = SharedHelper.getDirList(Constants.VN_FOLDER);
						if (files != null && files.length > 0) {
							for (File file : files) {
								if (Math.abs(currentTime - file.lastModified()) > SharedHelper.getMillisFromDays(VNPrefDays)) {
									file.delete();
								}
							}
						}
					}
				}

				//Eliminar los mensajes más antiguos que lo configurado
				for (Message msgDel : db.getAllMessages()) {
					// Messages are pruned only when a new one is about to be stored, so with no
					// incoming traffic old rows stay in the database.
					if (Math.abs(currentTime - Long.valueOf(msgDel.getDate())) > SharedHelper.getMillisFromDays(MsgPrefDays)) {
						db.deleteMessage(msgDel);
					}
				}

				Intent messageIntent = new Intent("Msg");
				Intent notificatonIntent = new Intent("Chats");
				Message message = new Message(selfDisplayName, textToShow, postTime);
				db.addMessage(message);
				//Enviar mensajes por chat con broadcast
				messageIntent.putExtra("title", selfDisplayName);
				messageIntent.putExtra("text", textToShow);
				messageIntent.putExtra("date", postTime);

				notificatonIntent.putExtra("title", selfDisplayName);
				notificatonIntent.putExtra("text", textToShow);
				notificatonIntent.putExtra("date", postTime);
				// Only "Msg" carries an id, which is the message count after the insert. "Chats"
				// gets only title, text and date.
				messageIntent.putExtra("id", db.getMessagesCount());

				// LocalBroadcastManager delivers only to receivers in this process.
				LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent);
				LocalBroadcastManager.getInstance(context).sendBroadcast(notificatonIntent);
			}
		}
	}

	/** Si ya se encuentra una notificación con el mismo postTime y cuerpo, no añadir de nuevo
	 * @param text Texto de la notificación
	 * @param postTime Fecha de la notificación
	 * @return Si la notificación ya estaba guardada
	 */
	private boolean isNotificationDuplicated(String text, String postTime) {
		// A match needs both the same post time and the same body, ignoring case, so the same text
		// at another time is stored again. Every stored message is scanned on each call.
		for (Message message : db.getAllMessages()) {
			if (message.getDate().equalsIgnoreCase(postTime) && message.getBody().equalsIgnoreCase(text)) {
				return true;
			}
		}
		return false;
	}

	/** Detectar "n mensajes nuevos"
	 * @param text Texto de la notificación
	 * @return Si se trata de n mensajes nuevos
	 */
	private boolean checkNewMessagesNotification(String text) {
		// True only for exactly three space-separated words: an integer, then words equal
		// (ignoring case) to new_messages_notification_0 and new_messages_notification_1.
		String[] arrayStr = text.split(" ");
		// Text made only of spaces splits into an empty array.
		if (arrayStr.length > 0) {
			if (arrayStr.length == 3 && SharedHelper.tryParseInt(arrayStr[0])) {
				if (arrayStr[1].equalsIgnoreCase(getString(R.string.new_messages_notification_0))) {
					if (arrayStr[2].equalsIgnoreCase(getString(R.string.new_messages_notification_1))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		super.onNotificationRemoved(sbn);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}

}
