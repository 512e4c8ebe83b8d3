; The script of device.page, in the listing syntax of stubs/java/stubs/ScriptAssembler.java.
; Each link of the page runs attempt(labelId, serviceName): the service function reaches the
; device through the interpreter's native calls (README, "Native calls") and returns a text;
; attempt shows it, or the message of the error the service threw, in the label.
;   interp.-350(id, n, [args])      native call id with the first n values of args
;   interp.-60(id)                  native call id with none
; Widget members are reached by id: -101 the text of a label, -91 the image of an image widget.

function $MAIN$                   ; startRecord.text = 'Record read at start: ' + native 14('note')
  globalpropget startRecord
  iconstloadimm -101
  sconstload "Record read at start: "
  interpload
  sconstload "-350"
  iconstloadimm 14
  iconstload1
  sconstload note
  iconstload1
  newarray
  iconstload3
  methodcall
  jsplus
  propset
  returnnull

function attempt                  ; attempt(labelId, serviceName)
  stackspaceimm 1
  setexcept failed                ; try { text = this[serviceName]() }
  interpload
  argload1
  propget
  constloadnull
  iconstload0
  funcall
  localstore0
  clearexcept
  br show
failed:                           ; catch (e) { text = 'Error: ' + e.message }
  localstore0
  sconstload "Error: "
  localload0
  sconstload message
  propget
  jsplus
  localstore0
show:                             ; this[labelId].text = text
  interpload
  argload0
  propget
  iconstloadimm -101
  localload0
  propset
  returnnull

function saveContact              ; saveContact(given, tel): native 4 with the fields
  interpload                      ;   [['NAME', '', {NAME_GIVEN: given}], ['TEL', 'MOBILE', tel]]
  sconstload "-350"
  iconstload4
  iconstload1
  sconstload NAME
  sconstload ""
  globalpropget "-374"
  dup
  sconstload NAME_GIVEN
  argload0
  propset
  iconstload3
  newarray
  sconstload TEL
  sconstload MOBILE
  argload1
  iconstload3
  newarray
  iconstload2
  newarray
  iconstload1
  newarray
  iconstload3
  methodcall
  return

function givenName                ; givenName(contact): native 3(contact, 'NAME', '', 'NAME_GIVEN')
  interpload
  sconstload "-350"
  iconstload3
  iconstload4
  argload0
  sconstload NAME
  sconstload ""
  sconstload NAME_GIVEN
  iconstload4
  newarray
  iconstload3
  methodcall
  return

function contacts                 ; saves Zoe and Ann, lists all sorted by given name, reads the
  stackspaceimm 3                 ; first one's mobile number and removes that contact
  globalpropget saveContact
  constloadnull
  sconstload Zoe
  sconstload "5550102"
  iconstload2
  funcall
  pop
  globalpropget saveContact
  constloadnull
  sconstload Ann
  sconstload "5550101"
  iconstload2
  funcall
  pop
  interpload                      ; var list = native 2(native 1(), 'NAME', '', 'NAME_GIVEN')
  sconstload "-350"
  iconstload2
  iconstload4
  interpload
  sconstload "-60"
  iconstload1
  iconstload1
  methodcall
  sconstload NAME
  sconstload ""
  sconstload NAME_GIVEN
  iconstload4
  newarray
  iconstload3
  methodcall
  localstore0
  sconstload "Sorted:"            ; var text = 'Sorted:'
  localstore2
  iconstload0                     ; for (var i = 0; i < list.length; i++)
  localstore1
next:
  localload1
  localload0
  sconstload length
  propget
  sub
  ifge0 listed
  localload2                      ;   text += ' ' + givenName(list[i])
  sconstload " "
  jsplus
  globalpropget givenName
  constloadnull
  localload0
  localload1
  propget
  iconstload1
  funcall
  jsplus
  localstore2
  localinc 1
  br next
listed:
  localload2                      ; text += '. Mobile of the first: ' + native 3(list[0], 'TEL', 'MOBILE')
  sconstload ". Mobile of the first: "
  jsplus
  interpload
  sconstload "-350"
  iconstload3
  iconstload3
  localload0
  iconstload0
  propget
  sconstload TEL
  sconstload MOBILE
  iconstload3
  newarray
  iconstload3
  methodcall
  jsplus
  localstore2
  interpload                      ; native 5(list[0]): removes it
  sconstload "-350"
  iconstloadimm 5
  iconstload1
  localload0
  iconstload0
  propget
  iconstload1
  newarray
  iconstload3
  methodcall
  pop
  localload2                      ; text += '. Removed it, left: ' + native 1().length
  sconstload ". Removed it, left: "
  jsplus
  interpload
  sconstload "-60"
  iconstload1
  iconstload1
  methodcall
  sconstload length
  propget
  jsplus
  interpload                      ; native 6(): closes the contact list
  sconstload "-60"
  iconstloadimm 6
  iconstload1
  methodcall
  pop
  return

function sms                      ; native 7: a text SMS, native 8: a binary one (bytes as chars)
  interpload
  sconstload "-350"
  iconstloadimm 7
  iconstload2
  sconstload "5550101"
  sconstload "Hello from the device page"
  iconstload2
  newarray
  iconstload3
  methodcall
  pop
  interpload
  sconstload "-350"
  iconstloadimm 8
  iconstload2
  sconstload "5550101"
  sconstload "Bytes\t\n"
  iconstload2
  newarray
  iconstload3
  methodcall
  pop
  sconstload "Sent a text and a binary SMS to +5550101"
  return

function file                     ; 'Written: ' + native 10(url, text) + ', read back: ' + native 9(url)
  sconstload "Written: "
  interpload
  sconstload "-350"
  iconstload10
  iconstload2
  sconstload "file:///root1/note.txt"
  sconstload "A note from the device page"
  iconstload2
  newarray
  iconstload3
  methodcall
  jsplus
  sconstload ", read back: "
  jsplus
  interpload
  sconstload "-350"
  iconstloadimm 9
  iconstload1
  sconstload "file:///root1/note.txt"
  iconstload1
  newarray
  iconstload3
  methodcall
  jsplus
  return

function images                   ; lists the JPEGs in root1 and shows the first one's thumbnail
  stackspaceimm 1
  interpload                      ; var list = native 11('root1/')
  sconstload "-350"
  iconstloadimm 11
  iconstload1
  sconstload "root1/"
  iconstload1
  newarray
  iconstload3
  methodcall
  localstore0
  globalpropget thumb             ; thumb.image = native 12(list[0])
  iconstloadimm -91
  interpload
  sconstload "-350"
  iconstloadimm 12
  iconstload1
  localload0
  iconstload0
  propget
  iconstload1
  newarray
  iconstload3
  methodcall
  propset
  localload0                      ; return list.length + ' JPEG: ' + list
  sconstload length
  propget
  sconstload " JPEG: "
  jsplus
  localload0
  jsplus
  return

function record                   ; native 13('note', visit.text), then 'Saved: ' + native 14('note')
  interpload
  sconstload "-350"
  iconstloadimm 13
  iconstload2
  sconstload note
  globalpropget visit
  iconstloadimm -101
  propget
  iconstload2
  newarray
  iconstload3
  methodcall
  pop
  sconstload "Saved: "
  interpload
  sconstload "-350"
  iconstloadimm 14
  iconstload1
  sconstload note
  iconstload1
  newarray
  iconstload3
  methodcall
  jsplus
  return

function sound                    ; native 21('local:/tone.wav'): the clip of the jar
  interpload
  sconstload "-350"
  iconstloadimm 21
  iconstload1
  sconstload "local:/tone.wav"
  iconstload1
  newarray
  iconstload3
  methodcall
  pop
  sconstload "Playing local:/tone.wav"
  return

function screenshot               ; 'Written: ' + native 22('file:///root1/screen.bin')
  sconstload "Written: "
  interpload
  sconstload "-350"
  iconstloadimm 22
  iconstload1
  sconstload "file:///root1/screen.bin"
  iconstload1
  newarray
  iconstload3
  methodcall
  jsplus
  return
