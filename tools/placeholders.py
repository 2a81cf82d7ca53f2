"""Makes the placeholder PNGs of src/main/res/drawable that carry a word: one solid shape each
(a disc, or a rounded bar for a wide button) with the word in white, outlined in black.
- home grid icons: the imageSource of each DirectObject.getAllItemList entry, worded with the
  item's name as given there (read from DirectObject.java), each in its own colour;
- the image-only buttons and marks listed in BUTTONS: their action word.
Needs Debian's python3-pil and fonts-wqy-zenhei (the font below).
Run from the project root: /usr/bin/python3 tools/placeholders.py
"""
import colorsys, re
from PIL import Image, ImageDraw, ImageFont

FONT = '/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc'
OUT = 'src/main/res/drawable/'
# file, word, (width, height), hue
BUTTONS = [('play', '播放', (96, 96), .6), ('pause', '暫停', (96, 96), .95),
           ('intro_back_btn', '返回', (96, 48), .55), ('guide_btn', '使用說明', (96, 40), .1),
           ('pic_a05_btn_btn', '返回', (96, 48), .55), ('pic_a06_btn_btn', '儲存', (96, 48), .33),
           ('pbs_play_w', '明細', (96, 96), .75), ('pbs_cancel_icon', '關閉', (96, 96), 0),
           ('npa_select', '已選', (48, 48), .4), ('setting_done_btn', '完成', (96, 48), .45),
           ('take_photo', '拍照', (160, 160), .15), ('pbs_lost_other', '協尋遺失物', (160, 160), .08)]


def lines_for(tokens, n, font):
    widths = [font.getlength(t) for t in tokens]
    lines, done = [''], 0
    for token, width in zip(tokens, widths):
        if lines[-1] and done + width / 2 > sum(widths) * len(lines) / n:
            lines.append('')
        lines[-1] += token
        done += width
    return lines


def draw(name, word, size, hue, value, saturation=.65):
    w, h = size
    image = Image.new('RGBA', size, (0, 0, 0, 0))
    pen = ImageDraw.Draw(image)
    rgb = tuple(int(c * 255) for c in colorsys.hsv_to_rgb(hue, saturation, value))
    if w == h:
        pen.ellipse((0, 0, w - 1, h - 1), fill=rgb)
        box = (w * .72, h * .72)
    else:
        pen.rounded_rectangle((0, 0, w - 1, h - 1), h // 4, fill=rgb)
        box = (w * .88, h * .8)
    # bracketed parts, digits and latin runs stay whole; the line count that gives the largest word wins
    tokens = re.findall(r'\([^)]*\)|[0-9A-Za-z/]+|.', word)
    probe = ImageFont.truetype(FONT, 100)
    best = max((min(box[0] * 100 / max(probe.getlength(l) for l in lines_for(tokens, n, probe)),
                    box[1] / (n * 1.15)), n) for n in range(1, min(len(tokens), 4) + 1))
    font = ImageFont.truetype(FONT, int(best[0]))
    pen.multiline_text((w / 2, h / 2), '\n'.join(lines_for(tokens, best[1], font)), font=font, fill='white',
                       anchor='mm', align='center', spacing=int(best[0]) // 8,
                       stroke_width=max(1, int(best[0]) // 14), stroke_fill='black')
    image.save(OUT + name + '.png', optimize=True)


source = open('src/main/java/utility/sidemenuandsettinglist/DirectObject.java', encoding='utf-8').read()
for i, (word, name) in enumerate(re.findall(r'"([^"]+)", R\.drawable\.(\w+)', source)):
    draw(name, word, (160, 160), i * .618 % 1, .85 if i % 2 else .62, .8 if i // 2 % 2 else .5)
for name, word, size, hue in BUTTONS:
    draw(name, word, size, hue, .75)
