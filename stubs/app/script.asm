; The script of script.page, in the listing syntax of stubs/java/stubs/ScriptAssembler.java.
; $MAIN$ computes with ints and strings, builds an object and an array, calls the script's own
; functions, catches a script throw and a Java fault (a division by zero, caught as an error
; object), and starts the tween. show puts each result in a label and prints it on standard output.
; The link tapper runs tapped(link) as its onaction; the link "Run the tween" runs slide.
; Interpreter ids: -1 the Array constructor, -51 parseInt, -57 the Error constructor, -59 the
; constructor of the errors of index and arithmetic faults, -374 a new object.
; Widget ids: -101 the text of a label, -82 caption, -67 id, -72 whether it is shown,
; -76 moveTo(x, y) (inside its track: the tracks are relative boxes, the movers absolute).
; Tween ids: -289 setup(step function, frames, host, start values, end values), -291 start.

function $MAIN$
  stackspaceimm 3                 ; var o, a, e
  globalpropget show              ; show('intsOut', '(7*6-2)/4 = ' + (7*6-2)/4 + ', 17%5 = ' + 17%5)
  constloadnull
  sconstload intsOut
  sconstload "(7*6-2)/4 = "
  iconstloadimm 7
  iconstloadimm 6
  mul
  iconstload2
  sub
  iconstload4
  div
  jsplus
  sconstload ", 17%5 = "
  jsplus
  iconstloadimm 17
  iconstloadimm 5
  mod
  jsplus
  iconstload2
  funcall
  pop
  globalpropget show              ; show('stringsOut', "'ab'+1+2 = " + ('ab'+1+2) + ', 1+2+'ab' = '
  constloadnull                   ;   + (1+2+'ab') + ", 'hello'.length = " + 'hello'.length)
  sconstload stringsOut
  sconstload "'ab'+1+2 = "
  sconstload ab
  iconstload1
  jsplus
  iconstload2
  jsplus
  jsplus
  sconstload ", 1+2+'ab' = "
  jsplus
  iconstload1
  iconstload2
  jsplus
  sconstload ab
  jsplus
  jsplus
  sconstload ", 'hello'.length = "
  jsplus
  sconstload hello
  sconstload length
  propget
  jsplus
  iconstload2
  funcall
  pop
  globalpropget show              ; show('convertOut', "'12'*2 = " + '12'*2 + ", parseInt('2a', 16) = "
  constloadnull                   ;   + parseInt('2a', 16) + ", '5'==5 " + ('5'==5) + ", '5'===5 " + ('5'===5))
  sconstload convertOut
  sconstload "'12'*2 = "
  sconstload "12"
  iconstload2
  mul
  jsplus
  sconstload ", parseInt('2a', 16) = "
  jsplus
  interpload
  sconstload "-51"
  sconstload "2a"
  iconstloadimm 16
  iconstload2
  methodcall
  jsplus
  sconstload ", '5'==5 "
  jsplus
  sconstload "5"
  iconstloadimm 5
  jsequal
  jsplus
  sconstload ", '5'===5 "
  jsplus
  sconstload "5"
  iconstloadimm 5
  jsstrictequal
  jsplus
  iconstload2
  funcall
  pop
  globalpropget "-374"            ; o = {name: 'Ann', age: 30}
  dup
  sconstload name
  sconstload Ann
  propset
  dup
  sconstload age
  iconstloadimm 30
  propset
  localstore0
  localload0                      ; o.age = o.age + 1
  sconstload age
  localload0
  sconstload age
  propget
  iconstload1
  numadd
  propset
  globalpropget show              ; show('objectOut', 'o.name ' + o.name + ', o.age ' + o.age + ', typeof o ' + typeof o)
  constloadnull
  sconstload objectOut
  sconstload "o.name "
  localload0
  sconstload name
  propget
  jsplus
  sconstload ", o.age "
  jsplus
  localload0
  sconstload age
  propget
  jsplus
  sconstload ", typeof o "
  jsplus
  localload0
  typeof
  jsplus
  iconstload2
  funcall
  pop
  globalpropget "-1"              ; a = new Array(3, 1, 2); a[3] = 4
  iconstload3
  iconstload1
  iconstload2
  iconstload3
  newobj
  localstore1
  localload1
  iconstload3
  iconstload4
  propset
  globalpropget show              ; show('arrayOut', 'a = ' + a + ', length ' + a.length + ', instanceof Array ' + (a instanceof Array))
  constloadnull
  sconstload arrayOut
  sconstload "a = "
  localload1
  jsplus
  sconstload ", length "
  jsplus
  localload1
  sconstload length
  propget
  jsplus
  sconstload ", instanceof Array "
  jsplus
  localload1
  globalpropget "-1"
  instanceof
  jsplus
  iconstload2
  funcall
  pop
  globalpropget show              ; show('callsOut', 'fact(5) = ' + fact(5) + ', ' + greet(o.name))
  constloadnull
  sconstload callsOut
  sconstload "fact(5) = "
  globalpropget fact
  constloadnull
  iconstloadimm 5
  iconstload1
  funcall
  jsplus
  sconstload ", "
  jsplus
  globalpropget greet
  constloadnull
  localload0
  sconstload name
  propget
  iconstload1
  funcall
  jsplus
  iconstload2
  funcall
  pop
  setexcept checkFailed           ; try { show('throwOut', 'check(12) = ' + check(12)) }
  globalpropget show
  constloadnull
  sconstload throwOut
  sconstload "check(12) = "
  globalpropget check
  constloadnull
  iconstloadimm 12
  iconstload1
  funcall
  jsplus
  iconstload2
  funcall
  pop
  clearexcept
  br checked
checkFailed:                      ; catch (e) { show('throwOut', 'caught ' + e.message + ', instanceof Error ' + (e instanceof Error)) }
  localstore2
  globalpropget show
  constloadnull
  sconstload throwOut
  sconstload "caught "
  localload2
  sconstload message
  propget
  jsplus
  sconstload ", instanceof Error "
  jsplus
  localload2
  globalpropget "-57"
  instanceof
  jsplus
  iconstload2
  funcall
  pop
checked:
  setexcept divFailed             ; try { show('faultOut', '7/0 = ' + 7 / 0) }
  globalpropget show
  constloadnull
  sconstload faultOut
  sconstload "7/0 = "
  iconstloadimm 7
  iconstload0
  div
  jsplus
  iconstload2
  funcall
  pop
  clearexcept
  br divided
divFailed:                        ; catch (e) { show('faultOut', 'caught ' + e.message + ', instanceof -59 ' + (e instanceof -59)) }
  localstore2
  globalpropget show
  constloadnull
  sconstload faultOut
  sconstload "caught "
  localload2
  sconstload message
  propget
  jsplus
  sconstload ", instanceof -59 "
  jsplus
  localload2
  globalpropget "-59"
  instanceof
  jsplus
  iconstload2
  funcall
  pop
divided:
  globalpropget slide             ; slide(): the tween runs once as the page opens
  constloadnull
  iconstload0
  funcall
  pop
  returnnull

function show                     ; show(id, text): the label's text, and a line on standard output
  interpload
  argload0
  propget
  iconstloadimm -101
  argload1
  propset
  argload0
  sconstload ": "
  jsplus
  argload1
  jsplus
  sconstload "\n"
  jsplus
  print
  returnnull

function fact                     ; fact(n): n < 2 ? 1 : n * fact(n - 1)
  argload0
  iconstload2
  sub
  ifge0 factMore
  iconstload1
  return
factMore:
  argload0
  globalpropget fact
  constloadnull
  argload0
  iconstload1
  sub
  iconstload1
  funcall
  mul
  return

function greet                    ; greet(name): 'Hello, ' + name + '!'
  sconstload "Hello, "
  argload0
  jsplus
  sconstload "!"
  jsplus
  return

function check                    ; check(n): throws new Error('too big: ' + n) when n > 10
  argload0
  iconstload10
  sub
  ifle0 checkSmall
  globalpropget "-57"
  sconstload "too big: "
  argload0
  jsplus
  iconstload1
  newobj
  throw
checkSmall:
  argload0
  return

function tapped                   ; tapped(link): the onaction of tapper, run with the link (also this)
  stackspaceimm 1
  argload0                        ; var n = link.caption + 1  (the caption keeps the count; none reads as 0)
  iconstloadimm -82
  propget
  iconstload1
  numadd
  localstore0
  argload0                        ; link.caption = '' + n
  iconstloadimm -82
  sconstload ""
  localload0
  jsplus
  propset
  globalpropget blink             ; blink.shown = !blink.shown
  iconstloadimm -72
  globalpropget blink
  iconstloadimm -72
  propget
  not
  propset
  argload0                        ; link.moveTo(n % 4 * 30, 0)
  sconstload "-76"
  localload0
  iconstload4
  mod
  iconstloadimm 30
  mul
  iconstload0
  iconstload2
  methodcall
  pop
  globalpropget show              ; show('tapOut', link.id + ' caption ' + link.caption + ', shown '
  constloadnull                   ;   + link.shown + ', blink shown ' + blink.shown)
  sconstload tapOut
  argload0
  iconstloadimm -67
  propget
  sconstload " caption "
  jsplus
  argload0
  iconstloadimm -82
  propget
  jsplus
  sconstload ", shown "
  jsplus
  argload0
  iconstloadimm -72
  propget
  jsplus
  sconstload ", blink shown "
  jsplus
  globalpropget blink
  iconstloadimm -72
  propget
  jsplus
  iconstload2
  funcall
  pop
  returnnull

function slide                    ; slide(): frames = 0; t.setup(moveBall, 12, null, [0], [132]); t.start()
  iconstload0
  globalpropset frames
  globalpropget t
  sconstload "-289"
  globalpropget moveBall
  iconstloadimm 12
  constloadnull
  globalpropget "-1"
  iconstload0
  iconstload1
  newobj
  globalpropget "-1"
  iconstload 132
  iconstload1
  newobj
  iconstloadimm 5
  methodcall
  pop
  globalpropget t
  sconstload "-291"
  iconstload0
  methodcall
  pop
  returnnull

function moveBall                 ; moveBall(x): one frame of the tween: ball.moveTo(x, 0)
  globalpropget frames            ; frames = frames + 1
  iconstload1
  numadd
  globalpropset frames
  globalpropget ball
  sconstload "-76"
  argload0
  iconstload0
  iconstload2
  methodcall
  pop
  globalpropget show              ; show('tweenOut', 'frame ' + frames + ': x = ' + x)
  constloadnull
  sconstload tweenOut
  sconstload "frame "
  globalpropget frames
  jsplus
  sconstload ": x = "
  jsplus
  argload0
  jsplus
  iconstload2
  funcall
  pop
  returnnull
