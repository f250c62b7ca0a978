/*
 * PulsarDBS device stand-in: a replacement of libusb 0.1 (libusb-0.1.so.4) under Debian's
 * libusb-java (libusbJava.so), in place of the measuring device. It is not the device's firmware
 * and touches no USB hardware. It shows one bus; on it, while the state file exists, one device
 * with USBHandler's ids, one configuration, one interface, a bulk OUT and a bulk IN endpoint.
 * That device answers the device's side of the protocol as UsbDataReader speaks it (the one-byte
 * commands, the 0x02 function calls 100 and 102, the 0x00 block read) from the state of a model 7
 * device, read from the text file named by PULSAR_DEVICE_STATE at each open (format: the example
 * pulsar_device.txt beside this file). Only the libusb functions that libusb-java calls on the
 * program's path are here. Built by build.sh.
 */
#include <usb.h>
#include <errno.h>
#include <iconv.h>
#include <math.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define STATE_VARIABLE "PULSAR_DEVICE_STATE"
#define VENDOR_ID 0x1209 /* USBHandler's ids and endpoints */
#define PRODUCT_ID 0x0001
#define OUT_ENDPOINT 0x01
#define IN_ENDPOINT 0x81
#define MAX_PACKET 512
#define NO_LINK 0xFFFF
#define MATERIAL_SLOTS 5
#define NAME_SIZE 18
#define MATERIALS 20
#define FACTORS_SIZE 24
#define SERIE_HEADER 25 /* Model007's serie and cell layouts */
#define CELL_HEADER 48

struct usb_dev_handle { int claimed; };

struct state {
	int id, version, model;
	unsigned series_addr, serie_size, cells_addr, cell_size, first;
	long used_series, used_cells; /* -1: as many as are listed */
	int delay_ms;
	int lost; /* block reads still to be left unanswered */
	unsigned char names[2][MATERIAL_SLOTS][NAME_SIZE];
	unsigned char factors[MATERIALS][FACTORS_SIZE];
	unsigned char *series, *cells; /* serie slots first, first + 1, ...; cell slots 0, 1, ... */
	unsigned nseries, ncells;
};

static struct usb_bus bus;
static struct usb_device device;
static struct usb_config_descriptor config;
static struct usb_interface interface;
static struct usb_interface_descriptor altsetting;
static struct usb_endpoint_descriptor endpoints[2];
static struct usb_dev_handle handle;
static struct state st;
static int opened;
static unsigned char *reply;
static unsigned reply_size, reply_pos;
static char error_text[512] = "no error";

static int fail(int code, const char *text)
{
	snprintf(error_text, sizeof error_text, "%s", text);
	return -code;
}

static void put16(unsigned char *p, unsigned v)
{
	p[0] = v & 0xFF;
	p[1] = (v >> 8) & 0xFF;
}

static void put32(unsigned char *p, unsigned v)
{
	put16(p, v & 0xFFFF);
	put16(p + 2, v >> 16);
}

static unsigned get32(const unsigned char *p)
{
	return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24;
}

static void put_float(unsigned char *p, float f)
{
	unsigned v;
	memcpy(&v, &f, 4);
	put32(p, v);
}

/* Date bytes as the device keeps them: day, month, year - 2000, hour, minute, second. */
static int put_date(unsigned char *p, const char *date, const char *time)
{
	int y, mo, d, h, mi, s;
	if (!date || !time || sscanf(date, "%d-%d-%d", &y, &mo, &d) != 3
	    || sscanf(time, "%d:%d:%d", &h, &mi, &s) != 3 || y < 2000 || y > 2127)
		return 0;
	p[0] = d; p[1] = mo; p[2] = y - 2000; p[3] = h; p[4] = mi; p[5] = s;
	return 1;
}

/* One factor as 6 bytes: sign, three digits d.dd, exponent sign, exponent. */
static void put_factor(unsigned char *p, double v)
{
	int e = 0;
	long m = 0;
	p[0] = v < 0 ? '-' : '+';
	v = fabs(v);
	if (v > 0) {
		e = (int)floor(log10(v));
		m = lround(v / pow(10, e) * 100);
		if (m >= 1000) {
			m = lround(m / 10.0);
			e++;
		}
	}
	p[1] = m / 100; p[2] = m / 10 % 10; p[3] = m % 10;
	p[4] = e < 0 ? '-' : '+';
	p[5] = abs(e);
}

/* UTF-8 name into the device's code page (Russian CP1251, English CP1250), padded with spaces. */
static int put_name(unsigned char *p, int language, char *name)
{
	iconv_t cd = iconv_open(language == 0 ? "CP1251" : "CP1250", "UTF-8");
	char *in = name, *out = (char *)p;
	size_t in_left = strlen(name), out_left = NAME_SIZE, r;
	if (cd == (iconv_t)-1)
		return 0;
	r = iconv(cd, &in, &in_left, &out, &out_left);
	iconv_close(cd);
	memset(out, ' ', out_left);
	return r != (size_t)-1;
}

static unsigned char *grow(unsigned char **area, unsigned *count, unsigned size)
{
	unsigned char *p = realloc(*area, (size_t)(*count + 1) * size);
	if (!p)
		return NULL;
	*area = p;
	p += (size_t)(*count)++ * size;
	memset(p, 0, size);
	return p;
}

static void free_state(void)
{
	free(st.series);
	free(st.cells);
	memset(&st, 0, sizeof st);
}

/* Reads the state file into st; the series and cells regions are laid out as they are read. */
static int load_state(const char *path)
{
	FILE *f = fopen(path, "r");
	char line[4096], where[300], language[8], *word[64];
	int n, number = 0, bad = 0, slot, name;
	free_state();
	if (!f)
		return fail(ENODEV, "no state file");
	st.used_series = st.used_cells = -1;
	memset(st.names, 0xFF, sizeof st.names); /* 0xFF: the slot has no name */
	for (int i = 0; i < MATERIALS; i++)
		for (int j = 0; j < 4; j++)
			put_factor(st.factors[i] + 6 * j, 0);
	while (!bad && fgets(line, sizeof line, f)) {
		snprintf(where, sizeof where, "%s line %d", path, ++number);
		line[strcspn(line, "#\r\n")] = 0;
		name = 0;
		if (sscanf(line, " material %7s %d %n", language, &slot, &name) == 2 && name) {
			int lang = !strcmp(language, "ru") ? 0 : !strcmp(language, "en") ? 1 : -1;
			char *e = line + strlen(line);
			while (e > line + name && (e[-1] == ' ' || e[-1] == '\t'))
				*--e = 0;
			bad = lang < 0 || slot < 0 || slot >= MATERIAL_SLOTS || !line[name]
			      || !put_name(st.names[lang][slot], lang, line + name);
			continue;
		}
		for (n = 0; n < 64 && (word[n] = strtok(n ? NULL : line, " \t")); n++)
			;
		if (n == 0)
			continue;
		if (!strcmp(word[0], "product") && n == 4) {
			st.id = atoi(word[1]); st.version = atoi(word[2]); st.model = atoi(word[3]);
		} else if (!strcmp(word[0], "series") && n == 3 && !st.nseries) {
			st.series_addr = strtoul(word[1], NULL, 0); st.serie_size = strtoul(word[2], NULL, 0);
			bad = st.serie_size < SERIE_HEADER;
		} else if (!strcmp(word[0], "cells") && n == 3 && !st.ncells) {
			st.cells_addr = strtoul(word[1], NULL, 0); st.cell_size = strtoul(word[2], NULL, 0);
			bad = st.cell_size < CELL_HEADER;
		} else if (!strcmp(word[0], "first") && n == 2 && !st.nseries) {
			st.first = strtoul(word[1], NULL, 0);
		} else if (!strcmp(word[0], "used") && n == 3) {
			st.used_series = atol(word[1]); st.used_cells = atol(word[2]);
		} else if (!strcmp(word[0], "delay") && n == 2) {
			st.delay_ms = atoi(word[1]);
		} else if (!strcmp(word[0], "lost") && n == 2) {
			st.lost = atoi(word[1]);
		} else if (!strcmp(word[0], "factors") && n == 6) {
			int material = atoi(word[1]);
			bad = material < 0 || material >= MATERIALS;
			for (int j = 0; !bad && j < 4; j++)
				put_factor(st.factors[material] + 6 * j, strtod(word[2 + j], NULL));
		} else if (!strcmp(word[0], "serie") && n == 8 && st.serie_size) {
			unsigned me = st.first + st.nseries;
			unsigned char *p = grow(&st.series, &st.nseries, st.serie_size);
			if ((bad = !p || !put_date(p + 12, word[1], word[2])))
				break;
			put16(p + 0, st.nseries > 1 ? me - 1 : NO_LINK); /* chained to the serie before */
			put16(p + 2, NO_LINK);
			if (st.nseries > 1)
				put16(p - st.serie_size + 2, me);
			put16(p + 4, NO_LINK); /* first and last cell, cells count */
			put16(p + 6, NO_LINK);
			put16(p + 8, 0);
			put16(p + 10, atoi(word[7]));
			p[18] = atoi(word[3]); /* material index 0-19 */
			p[19] = 0;             /* measure parameter: R */
			put16(p + 20, atoi(word[4]));
			put16(p + 22, atoi(word[5]));
			p[24] = atoi(word[6]); /* duration code */
		} else if (!strcmp(word[0], "cell") && n >= 10 && st.nseries && st.cell_size) {
			unsigned me = st.ncells, dots = (st.cell_size - CELL_HEADER) / 2, count;
			unsigned char *p = grow(&st.cells, &st.ncells, st.cell_size);
			unsigned char *serie = st.series + (size_t)(st.nseries - 1) * st.serie_size;
			if ((bad = !p || !put_date(p + 8, word[1], word[2])))
				break;
			count = serie[8] | serie[9] << 8;
			put16(p + 0, st.first + st.nseries - 1); /* owner serie */
			put16(p + 2, count ? serie[6] | serie[7] << 8 : NO_LINK); /* chained to the cell before */
			put16(p + 4, NO_LINK);
			if (count)
				put16(st.cells + (size_t)(serie[6] | serie[7] << 8) * st.cell_size + 4, me);
			else
				put16(serie + 4, me);
			put16(serie + 6, me);
			put16(serie + 8, ++count);
			put16(p + 6, count); /* cells are numbered 1, 2, ... in their serie */
			for (int j = 0; j < 6; j++) /* x, t, k, first-level k, h1, h2 */
				put_float(p + (int[]){ 14, 28, 32, 36, 40, 44 }[j], strtof(word[3 + j], NULL));
			if (!strcmp(word[9], "ramp")) { /* ramp START STEP: sample i is START + i * STEP */
				bad = n != 12;
				for (unsigned i = 0; !bad && i < dots; i++)
					put16(p + CELL_HEADER + 2 * i, (unsigned)(atol(word[10]) + (long)i * atol(word[11])));
			} else { /* samples, repeated to fill the chart */
				for (unsigned i = 0; i < dots; i++)
					put16(p + CELL_HEADER + 2 * i, (unsigned)atol(word[9 + i % (n - 9)]));
			}
		} else {
			bad = 1;
		}
	}
	fclose(f);
	if (bad) {
		free_state();
		fprintf(stderr, "pulsar_device: %s: not understood\n", where);
		return fail(EINVAL, where);
	}
	if (st.used_series < 0)
		st.used_series = st.nseries;
	if (st.used_cells < 0)
		st.used_cells = st.ncells;
	return 0;
}

/* One byte of the device's memory: the series and cells regions, 0xFF (erased) elsewhere. */
static unsigned char peek(unsigned address)
{
	unsigned long long series = st.series_addr + (unsigned long long)st.first * st.serie_size;
	if (address >= series && address - series < (unsigned long long)st.nseries * st.serie_size)
		return st.series[address - series];
	if (address >= st.cells_addr && address - st.cells_addr < (unsigned long long)st.ncells * st.cell_size)
		return st.cells[address - st.cells_addr];
	return 0xFF;
}

static unsigned char *answer(unsigned size)
{
	free(reply);
	reply = calloc(size ? size : 1, 1);
	reply_size = reply ? size : 0;
	reply_pos = 0;
	return reply;
}

static void answer_value(unsigned value)
{
	if (answer(4))
		put32(reply, value);
}

static void drop_answer(void)
{
	free(reply);
	reply = NULL;
	reply_size = reply_pos = 0;
}

/* The device's side of one command; its answer waits for the next bulk reads. */
static void command(const unsigned char *b, int size)
{
	drop_answer();
	if (b[0] == 0x00 && size >= 9) { /* block read: address, size */
		unsigned address = get32(b + 1), n = get32(b + 5);
		struct timespec delay = { st.delay_ms / 1000, st.delay_ms % 1000 * 1000000L };
		if (st.delay_ms > 0)
			nanosleep(&delay, NULL);
		if (st.lost > 0)
			st.lost--; /* no answer: the read that follows times out */
		else if (answer(n))
			for (unsigned i = 0; i < n; i++)
				reply[i] = peek(address + i);
	} else if (b[0] == 0x02 && size >= 3) { /* function call: number, arguments */
		if (b[1] == 100 && size >= 4 && b[2] < 2 && b[3] < MATERIAL_SLOTS && answer(1 + NAME_SIZE)) {
			reply[0] = b[1];
			memcpy(reply + 1, st.names[b[2]][b[3]], NAME_SIZE);
		} else if (b[1] == 102 && b[2] < MATERIALS && answer(1 + FACTORS_SIZE)) {
			reply[0] = b[1];
			memcpy(reply + 1, st.factors[b[2]], FACTORS_SIZE);
		}
	} else if (b[0] == 0x01) { /* product id, version, model */
		if (answer(6)) {
			put16(reply, st.id);
			put16(reply + 2, st.version);
			put16(reply + 4, st.model);
		}
	} else if (b[0] == 0x12) { /* clear the "flash changed" flag */
		answer(1);
	} else if (b[0] == 0x2A) {
		answer_value(st.used_series);
	} else if (b[0] == 0x43) {
		answer_value(st.used_cells);
	} else if (b[0] == 0x28) {
		answer_value(st.series_addr);
	} else if (b[0] == 0x45) {
		answer_value(st.cells_addr);
	} else if (b[0] == 0x29) {
		answer_value(st.serie_size);
	} else if (b[0] == 0x46) {
		answer_value(st.cell_size);
	} else if (b[0] == 0x2B) {
		answer_value(st.first);
	}
}

void usb_init(void)
{
	struct usb_endpoint_descriptor *ep = endpoints;
	strcpy(bus.dirname, "001");
	bus.location = 1;
	strcpy(device.filename, "002");
	device.bus = &bus;
	device.devnum = 2;
	device.descriptor = (struct usb_device_descriptor){ USB_DT_DEVICE_SIZE, USB_DT_DEVICE, 0x0200,
		USB_CLASS_VENDOR_SPEC, 0, 0, 64, VENDOR_ID, PRODUCT_ID, 0x0100, 0, 0, 0, 1 };
	device.config = &config;
	config = (struct usb_config_descriptor){ USB_DT_CONFIG_SIZE, USB_DT_CONFIG,
		USB_DT_CONFIG_SIZE + USB_DT_INTERFACE_SIZE + 2 * USB_DT_ENDPOINT_SIZE, 1, 1, 0, 0x80, 50,
		&interface, NULL, 0 };
	interface = (struct usb_interface){ &altsetting, 1 };
	altsetting = (struct usb_interface_descriptor){ USB_DT_INTERFACE_SIZE, USB_DT_INTERFACE, 0, 0,
		2, USB_CLASS_VENDOR_SPEC, 0, 0, 0, endpoints, NULL, 0 };
	ep[0] = (struct usb_endpoint_descriptor){ USB_DT_ENDPOINT_SIZE, USB_DT_ENDPOINT, OUT_ENDPOINT,
		USB_ENDPOINT_TYPE_BULK, MAX_PACKET, 0, 0, 0, NULL, 0 };
	ep[1] = ep[0];
	ep[1].bEndpointAddress = IN_ENDPOINT;
}

int usb_find_busses(void)
{
	return 0;
}

/* The device is on the bus while its state file exists. */
int usb_find_devices(void)
{
	const char *path = getenv(STATE_VARIABLE);
	FILE *f = path ? fopen(path, "r") : NULL;
	struct usb_device *before = bus.devices;
	if (f)
		fclose(f);
	bus.devices = f ? &device : NULL;
	return bus.devices != before;
}

struct usb_bus *usb_get_busses(void)
{
	return &bus;
}

usb_dev_handle *usb_open(struct usb_device *dev)
{
	if (dev != &device || !bus.devices || opened) {
		fail(ENODEV, "no such device, or it is open");
		return NULL;
	}
	if (load_state(getenv(STATE_VARIABLE)) < 0)
		return NULL;
	opened = 1;
	handle.claimed = -1;
	return &handle;
}

int usb_close(usb_dev_handle *dev)
{
	if (dev != &handle || !opened)
		return fail(EBADF, "bad handle");
	opened = 0;
	drop_answer();
	free_state();
	return 0;
}

int usb_set_configuration(usb_dev_handle *dev, int configuration)
{
	if (dev != &handle || !opened)
		return fail(EBADF, "bad handle");
	return configuration == config.bConfigurationValue ? 0 : fail(EINVAL, "no such configuration");
}

int usb_claim_interface(usb_dev_handle *dev, int number)
{
	if (dev != &handle || !opened)
		return fail(EBADF, "bad handle");
	if (number != altsetting.bInterfaceNumber)
		return fail(EINVAL, "no such interface");
	handle.claimed = number;
	return 0;
}

int usb_release_interface(usb_dev_handle *dev, int number)
{
	if (dev != &handle || !opened || number != handle.claimed)
		return fail(EINVAL, "interface not claimed");
	handle.claimed = -1;
	return 0;
}

int usb_bulk_write(usb_dev_handle *dev, int ep, const char *bytes, int size, int timeout)
{
	if (dev != &handle || !opened || handle.claimed < 0)
		return fail(EBADF, "bad handle");
	if (ep != OUT_ENDPOINT || size < 1)
		return fail(EINVAL, "not the OUT endpoint");
	command((const unsigned char *)bytes, size);
	return size;
}

int usb_bulk_read(usb_dev_handle *dev, int ep, char *bytes, int size, int timeout)
{
	unsigned n;
	if (dev != &handle || !opened || handle.claimed < 0)
		return fail(EBADF, "bad handle");
	if (ep != IN_ENDPOINT || size < 0)
		return fail(EINVAL, "not the IN endpoint");
	if (reply_pos >= reply_size)
		return fail(ETIMEDOUT, "timeout: the device has nothing to send");
	n = reply_size - reply_pos < (unsigned)size ? reply_size - reply_pos : (unsigned)size;
	memcpy(bytes, reply + reply_pos, n);
	reply_pos += n;
	return n;
}

char *usb_strerror(void)
{
	return error_text;
}
