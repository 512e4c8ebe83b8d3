; The script of index.page, in the listing syntax of stubs/java/stubs/ScriptAssembler.java.
; It defines the global Page object whose methods the engine calls by name:
;   Page.get(id, x, name)           the action of a link that has no href (written by the engine
;                                   as Page.get(s:id,s:null, s:name))
;   Page.getValue(key)              a value of the page's data, by key
;   Page.toggleSoftkeyOptionsMenu() shows or hides the options menu, the popup [sofkeys-options]
; Widget members are reached by id: -101 the text of a label, -72 whether a widget is shown.

function $MAIN$
  globalpropget "-374"            ; Page = {}
  dup
  sconstload get
  globalpropget pageGet
  propset
  dup
  sconstload getValue
  globalpropget pageGetValue
  propset
  dup
  sconstload toggleSoftkeyOptionsMenu
  globalpropget toggleOptions
  propset
  dup
  sconstload data                 ; Page.data = {title: 'Sample app', calls: 0}
  globalpropget "-374"
  dup
  sconstload title
  sconstload "Sample app"
  propset
  dup
  sconstload calls
  iconstload0
  propset
  propset
  globalpropset Page
  globalpropget status            ; status.text = 'Script ready: ' + Page.getValue('title')
  iconstloadimm -101
  sconstload "Script ready: "
  globalpropget Page
  sconstload getValue
  sconstload title
  iconstload1
  methodcall
  jsplus
  propset
  returnnull

function pageGet                  ; get(id, x, name): counts the call and shows it in status
  stackspaceimm 1
  thisload                        ; var data = this.data
  sconstload data
  propget
  localstore0
  localload0                      ; data.calls = data.calls + 1
  sconstload calls
  localload0
  sconstload calls
  propget
  iconstload1
  numadd
  propset
  globalpropget status            ; status.text = 'Page.get #' + data.calls + ': ' + id + ' / ' + name
  iconstloadimm -101
  sconstload "Page.get #"
  localload0
  sconstload calls
  propget
  jsplus
  sconstload ": "
  jsplus
  argload0
  jsplus
  sconstload " / "
  jsplus
  argload2
  jsplus
  propset
  returnnull

function pageGetValue             ; getValue(key): this.data[key]
  thisload
  sconstload data
  propget
  argload0
  propget
  return

function toggleOptions            ; menu.shown = !menu.shown
  globalpropget "[sofkeys-options]"
  iconstloadimm -72
  globalpropget "[sofkeys-options]"
  iconstloadimm -72
  propget
  not
  propset
  returnnull
