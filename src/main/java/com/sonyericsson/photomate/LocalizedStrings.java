/*
 * Supplies every user-facing text as a fixed table of five languages: row 0 holds the language
 * codes, and each later row holds one message with one entry per language, in the same column
 * order as row 0. ModuleListModel turns the table into one column per language, picks the column
 * whose row-0 code matches the app locale, and reads messages by row number to fill the labels,
 * menus and help texts. ModuleParser uses row 0 as the list of codes when it reads localized
 * module names and descriptions from the index, so the number of languages also sets how many
 * index lines it expects.
 */
package com.sonyericsson.photomate;

/**
 * The class has no instance state, so callers reach everything through the static table. Two other
 * classes hard-code row numbers into it: ModuleListModel reads row 37 for the language list and
 * rows such as 1, 17, 18 and 19 for labels and texts. Inserting or removing a row therefore shifts
 * every later message those callers fetch.
 */
public final class LocalizedStrings {
	/**
	 * Every row must have exactly as many entries as row 0, here five. ModuleListModel.buildRows
	 * reads strings[y][x] for each code column x, so a shorter row throws
	 * ArrayIndexOutOfBoundsException at startup. A row shorter than row 0 puts text under the
	 * wrong language. Entry 0 of each language column is its own code, which selectLanguage
	 * matches; all codes here are five characters, so its strip-first-character branch is not
	 * taken. Adding a sixth language changes ModuleParser's skip count for a name or description
	 * block from 5*2-1 = 9 lines to 6*2-1 = 11 lines.
	 */
	public static final String[][] strings = {
		{
			"en-UK",
			"de-DE",
			"es-ES",
			"fr-FR",
			"it-IT"
		},
		{ "Open", "\u00d6ffnen", "Abrir", "Ouvrir", "Apri" },
		{ "Options", "Optionen", "Opciones", "Options", "Opzioni" },
		{ "Back", "Zur\u00fcck", "Atr\u00e1s", "Retour", "Indietro" },
		{ "Yes", "Ja", "S\u00ed", "Oui", "S\u00ec" },
		{ "No", "Nein", "No", "Non", "No" },
		{ "Cancel", "Abbrechen", "Cancelar", "Annuler", "Annulla" },
		{ "Help", "Hilfe", "Ayuda", "Aide", "Guida" },
		{ "OK", "OK", "Aceptar", "OK", "OK" },
		{ "Add", "Hinzuf\u00fcgen", "A\u00f1adir", "Ajouter", "Aggiungi" },
		{ "Download", "Laden", "Descargar", "T\u00e9l\u00e9charger", "Scarica" },
		{ "Before", "Vor", "Antes", "Avant", "Prima" },
		{ "After", "Nach", "Despu\u00e9s", "Apr\u00e8s", "Dopo" },
		{ "Select", "W\u00e4hlen", "Seleccionar", "S\u00e9lectionner", "Seleziona" },
		{ "Skip", "Auslassen", "Saltar", "Ignorer", "Salta" },
		{ "Language", "Sprache", "Idioma", "Langue", "Lingua" },
		{ "Exit", "Beenden", "Salir", "Quitter", "Esci" },
		{
			"Photo Mate has different modules that can help you take better pictures. " +
			"Coloured modules are already installed on your phone while black and white modules "+
			"need to be downloaded before using. If an asterisk (*) appears next to a module " +
			"you can download updated content for it.",
			
            "Photo Mate besteht aus unterschiedlichen Modulen, die dich beim Fotografieren unterst\u00fctzen. "+
            "Farbige Module sind bereits im Telefon installiert, schwarzwei\u00df dargestellte Module m\u00fcssen "+
            "vor der Benutzung heruntergeladen werden. Wenn neben einem Modul ein Sternchen (*) angezeigt wird, "+
            "kannst du f\u00fcr dieses Modul aktualisierte Inhalte herunterladen.",
            
            "Photo Mate tiene distintos m\u00f3dulos que pueden ayudarte a hacer mejores fotograf\u00edas. "+
            "Los m\u00f3dulos para color ya est\u00e1n instalados en el tel\u00e9fono, pero los m\u00f3dulos "+
            "para blanco y negro hay que descargarlos antes de poder usarlos. Si aparece un asterisco (*) junto "+
            "a un m\u00f3dulo, puedes descargar contenido actualizado para el mismo.",
            
            "Photo Mate poss\u00e8de diff\u00e9rents modules qui t'aident \u00e0 mieux r\u00e9ussir tes photos. "+
            "Les modules de couleur sont d\u00e9j\u00e0 install\u00e9s sur ton t\u00e9l\u00e9phone tandis que "+
            "les modules noir et blanc doivent \u00eatre t\u00e9l\u00e9charg\u00e9s pour \u00eatre utilis\u00e9s. "+
            "Si un ast\u00e9risque (*) appara\u00eet en regard d'un module, tu peux t\u00e9l\u00e9charger du contenu "+
            "mis \u00e0 jour pour celui-ci.",
            
            "Photo Mate \u00e8 costituito da diversi moduli che consentono di scattare foto di qualit\u00e0 migliore. "+
            "I moduli a colori sono gi\u00e0 installati nel telefono, mentre quelli in bianco e nero devono essere "+
            "scaricati. Un asterisco (*) accanto a un modulo indica che \u00e8 disponibile contenuto aggiornato da "+
            "scaricare per tale modulo."
		},
		{
			"Modules can contain text, static images, interactive images and video clips. " +
			"Interactive images and video clips are activated with the Select key. Navigate " +
			"between module pages by pressing left and right on the navigation key and scroll " +
			"by pressing up and down. You can see your progress withing the module via the page " +
			"indicator at the bottom.",

            "Module k\u00f6nnen Text, statische Bilder, interaktive Bilder und Videoclips "+
            "enthalten. Interaktive Bilder und Videoclips werden mit der Auswahltaste aktiviert. "+
            "Dr\u00fcck die Navigationstaste links oder rechts, um zu den verschiedenen Modulseiten "+
            "zu gelangen, und bl\u00e4ttere mit der Navigationstaste oben/unten. Deine Position "+
            "im Modul wird mit der Seitenanzeige unten auf dem Bildschirm illustriert.",
            
            "Los m\u00f3dulos pueden contener texto, im\u00e1genes est\u00e1ticas, im\u00e1genes "+
            "interactivas y v\u00eddeos. Las im\u00e1genes interactivas y los v\u00eddeos se "+
            "reproducen con la tecla Seleccionar. Mu\u00e9vete entre las p\u00e1ginas del m\u00f3dulo "+
            "pulsando la tecla de direcci\u00f3n a la izquierda/derecha y despl\u00e1zate por ellas "+
            "pulsando arriba/abajo. Puedes ver la evoluci\u00f3n dentro del m\u00f3dulo en el indicador "+
            "de p\u00e1gina, en la parte baja.",
            
            "Les modules peuvent contenir du texte, des images statiques, des images interactives et des "+
            "clips vid\u00e9o. Les images interactives et les clips vid\u00e9o sont activ\u00e9s "+
            "\u00e0 l'aide de la touche S\u00e9lectionner. Pour passer d'une page de module "+
            "\u00e0 une autre, appuie sur la touche de navigation gauche/droite et fais-les d\u00e9filer "+
            "en appuyant sur la touche de navigation haut/bas. L'indicateur de page, au bas de l'\u00e9cran, "+
            "te renseigne sur ta progression dans le module.",
            
            "I moduli possono contenere testo, immagini statiche, immagini interattive e video. "+
            "Le immagini interattive e i video sono attivati con il tasto Seleziona. Premi il tasto "+
            "di navigazione a sinistra o a destra per spostarti tra le pagine dei moduli e in alto o "+
            "in basso per scorrerle. Un indicatore nella parte inferiore della pagina mostra lo stato "+
            "di avanzamento."
		},
		{
			"Here you can mark several modules and do an operation simultaneously. First, "+
			"press Mark on a module and a check should appear in the empty box next to the name. "+
			"When you have marked all modules you want, open up the Options menu and select "+
			"the desired operation.",
			
			"Hier k\u00f6nnen Sie mehrere Module markieren und eine gemeinsame Operation "+
			"ausf\u00fchren. Dr\u00fccken Sie f\u00fcr ein Modul 'Markieren', um ein H\u00e4kchen "+
			"im K\u00e4stchen neben dem Namen zu platzieren. \u00d6ffnen Sie das Men\u00fc 'Optionen', "+
			"nachdem Sie alle gew\u00fcnschten Module markiert haben. W\u00e4hlen Sie dann die "+
			"gew\u00fcnschte Operation.",
			
			"Aqu\u00ed, puede marcar varios m\u00f3dulos y ejecutar simult\u00e1neamente "+
			"una operaci\u00f3n. Primero, pulse Marcar sobre un m\u00f3dulo. En la casilla vac\u00eda "+
			"junto al nombre del m\u00f3dulo aparecer\u00e1 una marca. Una vez marcados todos "+
			"los m\u00f3dulos, abra el men\u00fa Opciones y seleccione la operaci\u00f3n deseada.",
			
			"Ici, vous pouvez marquer plusieurs modules et ex\u00e9cuter une op\u00e9ration "+
			"simultan\u00e9e. Appuyez d'abord sur Marquer sur un module. Une coche appara\u00eet "+
			"dans la case vide \u00e0 c\u00f4t\u00e9 du nom. Quand tous les modules souhait\u00e9s "+
			"sont marqu\u00e9s, ouvrez le menu Options et s\u00e9lectionnez l'op\u00e9ration "+
			"de votre choix.",
			
			"Qui puoi contrassegnare diversi moduli e contemporaneamente eseguire un'operazione. "+
			"Innanzitutto, premi Seleziona su un modulo e nella casella vuota accanto al nome "+
			"dovrebbe apparire un segno di spunta. Dopo aver contrassegnato tutti i moduli "+
			"desiderati, apri il menu Opzioni e seleziona l'operazione che desideri eseguire."
		},
		{
			"Downloading", "Herunterladen...", "Descargando", "T\u00e9l\u00e9chargement",
			"Download in corso"
		},
		{
			"Error", "Fehler", "Error", "Erreur", "Errore"
		},
		{
			"Cannot establish connection",
			"Verbindung kann nicht hergestellt werden",
			"No se puede establecer la conexi\u00f3n",
			"Impossible d'\u00e9tablir la connexion",
			"Impossibile stabilire una connessione"
		},
		{
			"Connection lost", "Verbindung unterbrochen", "Conexi\u00f3n perdida",
			"Connexion perdue", "Connessione persa"
		},
		{
			"Cannot download: File system full",
			"Download nicht m\u00f6glich: Dateisystem voll",
			"No se puede descargar: el sistema de archivos est\u00e1 lleno",
			"Impossible de t\u00e9l\u00e9charger : syst\u00e8me de fichiers plein",
			"Impossibile eseguire il download: file system pieno"
		},
		{
			"Check for updates", "Updates suchen", "Buscar actualizaciones", "Rechercher mises \u00e0 jour",
			"Controlla aggiornamenti"
		},
		{
			"Update", "Update", "Actualizar", "Mettre \u00e0 jour", "Aggiorna"
		},
		{
			"Uninstall", "Deinstallier.", "Desinstalar", "D\u00e9sinstaller", "Disinstalla"
		},
		{
			"Mark several", "Mehrere markieren", "Marcar varios", "Marquer plusieurs", "Contrassegna diversi"
		},
		{
			"Mark", "Markieren", "Marcar", "Marquer", "Contrassegna"
		},
		{
			"Unmark", "Abw\u00e4hlen", "Anu. marca", "D\u00e9marquer", "Deseleziona"
		},
		{
			"All", "Alle", "Todo", "Tout", "Tutto"
		},
		{
			"Selected", "Gew\u00e4hlt", "Seleccionado", "S\u00e9lectionn\u00e9", "Selezionato"
		},
		{
			"Download marked", "Markierte herunterladen", "Descargar marcados", "T\u00e9l\u00e9charger marqu\u00e9",
			"Scarica contrassegnato"
		},
		{
			"Uninstall marked", "Markierte deinstallieren", "Desinstalar marcados", "D\u00e9sinstaller marqu\u00e9",
			"Disinstalla contrass."
		},
		{
			"Uninstalling", "Deinstallieren...", "Desinstalando", "D\u00e9sinstallation", "Disinstallazione in corso"
		},
		{
			"Several", "Mehrere", "Varios", "Plusieurs", "Diversi"
		},
		{
			"English", "Deutsch", "Espa\u00f1ol", "Fran\u00e7ais", "Italiano"
		},
		{
			"Play", "Abspielen", "Reproducir", "Lire", "Riproduci"
		},
		{
			"Stop", "Stopp", "Detener", "Arr\u00eater", "Interrompi"
		},
		{
			"This is an interactive image. Use your left selection key to switch between " +
			"before and after views.",
			
			"Dies ist ein interaktives Bild. Mit der linken Auswahltaste k\u00f6nnen Sie "+
			"zwischen der Ansicht 'Vor' und 'Nach' umschalten.",
			
			"Esta es una imagen interactiva. Utilice la tecla de selecci\u00f3n izquierda "+
			"para alternar entre las vistas antes y despu\u00e9s.",
			
			"Il s'agit d'une image interactive. Utilisez la touche de s\u00e9lection gauche "+
			"pour basculer entre les vues Avant et Apr\u00e8s.",
			
			"Questa \u00e8 un'immagine interattiva. Utilizza il tasto di selezione sinistro "+
			"per passare dalle viste precedenti a quelle successive e viceversa."
		},
		{
			"Mark all", "Alle markieren", "Marcar todo", "Marquer tout", "Contrassegna tutto"
		},
		{
			"Unmark all", "Alle abw\u00e4hlen", "Anular marca a todos", "D\u00e9marquer tout",
			"Deseleziona tutto"
		},
		{
			"Next", "Weiter", "Siguiente", "Suivant", "Successivo"
		},
		{
			"Finish", "Fertig stellen", "Finalizar", "Terminer", "Fine"
		},
		{
			"Downloading version info", "Versionsinfo herunterladen...",
			"Descargando info. de versi\u00f3n", "T\u00e9l\u00e9chargement des informations sur la version",
			"Download info versione in corso"
		},
		{
			"Cannot uninstall module", "Deinstallation des Moduls nicht m\u00f6glich",
			"No se puede desinstalar el m\u00f3dulo", "Impossible de d\u00e9sinstaller le module",
			"Impossibile disinstallare il modulo"
		},
		{
			"Download module?",
			"Modul herunterladen?",
			"\u00bfDescargar m\u00f3dulo?",
			"T\u00e9l\u00e9charger le module ?",
			"Scaricare il modulo?"
		},
		{
			"Uninstall module?",
			"Modul deinstallieren?",
			"\u00bfDesinstalar m\u00f3dulo?",
			"D\u00e9sinstaller le module\u00a0?",
			"Disinstallare il modulo?"
		},
		{
			"Photo Mate", "Photo Mate", "Foto Mate", "Assistant Photo", "Photo Mate"
		}
	};
}
