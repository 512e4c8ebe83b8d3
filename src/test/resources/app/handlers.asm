; log = ''; box.ontouch (-124) = touched; then a call of an undefined function, left uncaught.
; Each handler adds its mark to log.
function $MAIN$
  sconstload ""
  globalpropset log
  globalpropget box
  iconstloadimm -124
  globalpropget touched
  propset
  globalpropget missing
  constloadnull
  iconstload0
  funcall
  returnnull

function loaded
  globalpropget log
  sconstload "L "
  jsplus
  globalpropset log
  returnnull

function unloadOne
  globalpropget log
  sconstload "u1 "
  jsplus
  globalpropset log
  returnnull

function loadOne
  globalpropget log
  sconstload "l1 "
  jsplus
  globalpropset log
  returnnull

function unloadTwo
  globalpropget log
  sconstload "u2 "
  jsplus
  globalpropset log
  returnnull

function loadTwo
  globalpropget log
  sconstload "l2 "
  jsplus
  globalpropset log
  returnnull

function touched
  globalpropget log
  sconstload "T "
  jsplus
  globalpropset log
  returnnull

function toggle                   ; the options menu: menu.shown = !menu.shown
  globalpropget "[sofkeys-options]"
  iconstloadimm -72
  globalpropget "[sofkeys-options]"
  iconstloadimm -72
  propget
  not
  propset
  returnnull
